public class RefreshTask {
  ScriptObject engine;
  String key;
  FunctionValue loader;
  ArrayValue listener;
  int interval;
  long lastTime;

  RefreshTask (ScriptObject engine, String key, FunctionValue loader, ArrayValue listener, int interval) {
    this.engine = engine;
    this.interval = interval;
    this.listener = listener;
    this.lastTime = System.currentTimeMillis();
    this.key = key;
    this.loader = loader;
  }

  /**
   * With a key, the listener is stored on the engine under that key and the loader is not called.
   */
  void load() {
    if (key != null) {
      engine.invokeNamed(key, listener);
      return;
    }
    loader.invokeFunction(engine, listener, null, false);
  }

  /**
   * Returns true only when a reload ran; lastTime then becomes the time passed in, not the clock.
   */
  boolean update(long time) {
    // reload only once the interval has passed since the last run
    if (time - lastTime > interval) {
      load();
      lastTime = time;
      return true;
    }
    return false;
  }

}
