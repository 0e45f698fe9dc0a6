/*
 * Keeps a process-wide registry of JsEngine instances keyed by id, in insertion order, plus the id
 * that was touched last. createOrGet builds an engine on the first request for an id and returns
 * the stored one afterwards. getEngineById only looks one up, and removeEngineById destroys one
 * and drops it. Each of these sets the current id, and removal sets it to "none".
 */
package org.teltarel.otaku.core;

import java.util.LinkedHashMap;

import org.teltarel.otaku.core.bridge.JsConsole;

/****
 * Js执行引擎管理器--单例
 */
public class JsEngineManager {
    private String currentEngine;

    private LinkedHashMap<String, JsEngine> engineList;

    private static JsEngineManager instance;

    private JsEngineManager() {
        engineList = new LinkedHashMap<>();
    }

    /**
     * The instance is created on the first call, and the lock is taken only while it is still
     * null.
     */
    public static JsEngineManager getInstance() {
        if (instance == null) {
            synchronized (JsEngineManager.class) {
                if (instance == null) {
                    instance = new JsEngineManager();
                }
            }
        }
        return instance;
    }

    public String getCurrentEngine() {
        return currentEngine;
    }

    private void setCurrentEngine(String id) {
        this.currentEngine = id;
    }

    public JsEngine createOrGet(String id) {

        // Example: calling createOrGet("a") twice builds one engine; the second call returns the
        // same object and only marks "a" as current.
        if (engineList.get(id) == null) {
            JsEngine jsEngine = new JsEngine(id);
            engineList.put(id, jsEngine);
        }

        setCurrentEngine(id);
        return engineList.get(id);
    }

    public JsEngine getEngineById(String id) {
        JsConsole.getInstance().log("JsEngine get engine id:" + id);
        // The current id is set even when no engine exists for it.
        setCurrentEngine(id);
        return engineList.get(id);
    }

    public void removeEngineById(String id) {
        JsConsole.getInstance().log("JsEngine remove engine id:" + id);
        // For an unknown id the lookup returns null, so destroy is skipped and the removal changes
        // nothing.
        JsEngine jsEngine = getEngineById(id);
        if (jsEngine != null) jsEngine.destroy();
        engineList.remove(id);
        setCurrentEngine("none");
        JsConsole.getInstance().log("JsEngineManager map size:" + engineList.size());
    }
}
