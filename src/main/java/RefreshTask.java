public class RefreshTask {
  ScriptObject target;
  String methodName;
  FunctionValue function;
  ArrayValue args;
  int interval;
  long lastTime;

  RefreshTask (ScriptObject target, String methodName, FunctionValue function, ArrayValue args, int interval) {
    this.target = target;
    this.interval = interval;
    this.args = args;
    this.lastTime = System.currentTimeMillis();
    this.methodName = methodName;
    this.function = function;
  }

  /**
   * With a method name, that method of the target is called with the arguments and the function is
   * not called.
   */
  void run() {
    if (methodName != null) {
      target.invokeNamed(methodName, args);
      return;
    }
    function.invokeFunction(target, args, null, false);
  }

  /**
   * Returns true only when the task ran; lastTime then becomes the time passed in, not the clock.
   */
  boolean update(long time) {
    // run only once the interval has passed since the last run
    if (time - lastTime > interval) {
      run();
      lastTime = time;
      return true;
    }
    return false;
  }

}
