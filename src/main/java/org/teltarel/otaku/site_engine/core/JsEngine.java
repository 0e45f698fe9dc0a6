/*
 * Wraps one V8 runtime tied to an id. The constructor creates the runtime and a MemoryManager,
 * then seeds globals: global and window pointing at the global object, a Site function that stores
 * its argument as global.site, global.id, and an otaku object backed by Java methods. Callers then
 * run scripts, register Java callbacks as globals and call functions by name, and each of these
 * first checks that the runtime is not released. destroy releases the manager's handles before the
 * runtime itself.
 */
package org.teltarel.otaku.site_engine.core;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.MemoryManager;

import java.util.List;

import org.teltarel.otaku.site_engine.core.bridge.JsSiteGlobalVariables;

public class JsEngine {

  /**
   * Reported to Dart by the plugin's getJSEngineVersion call.
   */
  public static final int ENGINE_VERSION = 18;

  private final String id;

  private final V8 mRuntime;

  /**
   * Tracks the handles created after it, so destroy can release them all together.
   */
  private final MemoryManager mManager;

  public JsEngine(String connectId) {
    id = connectId;

    mRuntime = V8.createV8Runtime();
    mManager = new MemoryManager(mRuntime);

    addSiteBaseCode();
  }

  /** 为当前请求设置全局变量 */
  private void registerSiteGlobalVariables() {
    if (mRuntime != null) {
      final JsSiteGlobalVariables instance = new JsSiteGlobalVariables();
      V8Object v8Object = new V8Object(mRuntime);
      // Exposes the object as the global otaku, so a script calling otaku.getPrefSync("key")
      // reaches JsSiteGlobalVariables.
      mRuntime.add("otaku", v8Object);
      // 绑定
      v8Object.registerJavaMethod(
          instance, "getEngineVersion", "getEngineVersion", new Class<?>[] {});
      v8Object.registerJavaMethod(
          instance, "getAllPrefsSync", "getAllPrefsSync", new Class<?>[] {});
      v8Object.registerJavaMethod(
          instance, "getPrefSync", "getPrefSync", new Class<?>[] {String.class});
    }
  }

  /**
   * global is defined first because the later scripts and the Site function refer to it.
   */
  private void addSiteBaseCode() {
    // 这里处理全局的内容
    executeScript("var global = this;global.Site = function(obj){global.site=obj};");
    // The id is placed inside a quoted literal; for an id of abc the script is global.id = 'abc';.
    executeScript("global.id = '" + id + "';");

    executeScript("var window = global;");

    registerSiteGlobalVariables();
  }

  /** js函数 */
  public String invokeStringMethod(String methodName, Object... parameters) throws Exception {
    V8Array array = new V8Array(mRuntime);
    if (!mRuntime.isReleased()) {
      loadParams(array, parameters);
      // Example: for "Site::search", indexOf("::") is 4, so the substring from index 6 is
      // "search", called on the object stored by Site(...).
      if (methodName.startsWith("Site::")) {
        final V8Object obj = mRuntime.getObject("site");
        if (obj == null || obj.isUndefined()) {
          throw new RuntimeException("找不到全局Site");
        }
        methodName = methodName.substring(methodName.indexOf("::") + 2);
        return obj.executeStringFunction(methodName, array);
      }
      // Names without the prefix are called as global functions.
      return mRuntime.executeStringFunction(methodName, array);
    }
    return null;
  }

  private void loadParams(V8Array array, Object... parameters) {
    for (Object object : parameters) {
      // Flattens one level: an array or List argument is spread, so passing a List of "a" and "b"
      // pushes two arguments.
      if (object instanceof Object[]) {
        Object[] params = (Object[]) object;
        for (Object i : params) {
          array.push(i);
        }
      } else if (object instanceof List) {
        List<?> params = (List<?>) object;
        for (Object i : params) {
          array.push(i);
        }
      } else {
        array.push(object);
      }
    }
  }

  public Object executeScript(String sourceCode) {
    // Returns null instead of running anything once the runtime is released.
    if (mRuntime != null && !mRuntime.isReleased()) {
      return mRuntime.executeScript(sourceCode);
    }
    return null;
  }

  public void registryVoidMethod(JavaVoidCallback callback, String methodName) {
    if (mRuntime != null && !mRuntime.isReleased()) {
      mRuntime.registerJavaMethod(callback, methodName);
    }
  }

  public void registryMethod(JavaCallback callback, String methodName) {
    if (mRuntime != null && !mRuntime.isReleased()) {
      mRuntime.registerJavaMethod(callback, methodName);
    }
  }

  public V8 getRuntime() {
    return mRuntime;
  }

  public void destroy() {
    if (mManager != null && !mManager.isReleased()) {
      // Weak references are cleared and the managed handles released before the runtime;
      // release(false) does not report any handles still held.
      mRuntime.clearWeak();
      mManager.release();
      mRuntime.release(false);
    }
  }
}
