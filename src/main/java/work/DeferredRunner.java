/*
 * Declares a runner taking a Work callback whose execute yields a value.
 */
package work;

public abstract interface DeferredRunner
{
  public abstract Object run(Work work);
  
  public static abstract interface Work<T>
  {
    public abstract T execute();
  }
}
