/*
 * Declares a name-based heartbeat check returning one of four codes, each carrying a fixed int
 * value from 0 to 3.
 */
package heartbeat;

public abstract interface HeartBeatChecker
{
  public abstract HeartBeatCode checkHeartBeat(String name);
  
  public static enum HeartBeatCode
  {
    NONE(0),    SDK(1),    GLOBAL(2),    COMBINED(3);
    
    private final int value;
    
    private HeartBeatCode(int value)
    {
      this.value = value;
    }
    
    public int getValue()
    {
      return value;
    }
  }
}
