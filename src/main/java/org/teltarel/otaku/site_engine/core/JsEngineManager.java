/*
 * Singleton registry of JsEngine instances keyed by id, kept in insertion order. createOrGet
 * builds a new engine and attaches site variables only the first time an id is seen. Each lookup
 * records that id as current, and removal destroys the engine and sets current to "none". Only
 * creation of the instance is synchronized; the map itself is not.
 */
package org.teltarel.otaku.site_engine.core;

import java.util.LinkedHashMap;

import org.teltarel.otaku.site_engine.core.bridge.JsSiteGlobalVariables;

public class JsEngineManager {
  private static JsEngineManager instance;

  private String currentEngine;

  private LinkedHashMap<String, JsEngine> engineList;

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

  private JsEngineManager() {
    engineList = new LinkedHashMap<>();
  }

  public String getCurrentEngine() {
    return currentEngine;
  }

  private void setCurrentEngine(String currentEngine) {
    this.currentEngine = currentEngine;
  }

  public JsEngine createOrGet(String id) {
    if (engineList.get(id) == null) {
      JsEngine engine = new JsEngine(id);
      engineList.put(id, engine);
      // Runs once per new engine, after the engine is already in the map.
      JsSiteGlobalVariables.attachSite(engine, id);
    }
    setCurrentEngine(id);
    return engineList.get(id);
  }

  public JsEngine getEngineById(String id) {
    setCurrentEngine(id);
    return engineList.get(id);
  }

  public void removeEngineById(String id) {
    // getEngineById also sets the current id, which is then replaced by "none".
    final JsEngine engine = getEngineById(id);
    if (engine != null) {
      engine.destroy();
    }
    engineList.remove(id);
    setCurrentEngine("none");
  }
}
