/*
 * Immutable pair of a user agent and its used dates, with value equality against any
 * HeartBeatResult.
 */
package heartbeat;

import com.google.firebase.heartbeatinfo.HeartBeatResult;

import java.util.List;

final class HeartBeatResultValue
  extends HeartBeatResult
{
  private final String userAgent;
  private final List<String> usedDates;
  
  HeartBeatResultValue(String userAgent, List<String> usedDates)
  {
    // Both fields are required; userAgent is checked first, so when both are null the exception
    // names userAgent.
    if (userAgent != null)
    {
      this.userAgent = userAgent;
      if (usedDates != null)
      {
        this.usedDates = usedDates;
      }
      else
      {
        throw new NullPointerException("Null usedDates");
      }
    }
    else
    {
      throw new NullPointerException("Null userAgent");
    }
  }
  
  @Override
  public List<String> getUsedDates()
  {
    return usedDates;
  }
  
  @Override
  public String getUserAgent()
  {
    return userAgent;
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (other == this) {
      return true;
    }
    // Any HeartBeatResult subtype with the same agent and an equal date list counts as equal, not
    // only this class.
    if ((other instanceof HeartBeatResult))
    {
      HeartBeatResult result = (HeartBeatResult)other;
      if ((userAgent.equals(result.getUserAgent())) && (usedDates.equals(result.getUsedDates()))) {
        return true;
      }
      return false;
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // Built from the same two fields that equals compares, so equal values hash alike; list order
    // affects usedDates.hashCode().
    return (userAgent.hashCode() ^ 0xF4243) * 1000003 ^ usedDates.hashCode();
  }
  
  @Override
  public String toString()
  {
    return "HeartBeatResult{userAgent=" + userAgent + ", usedDates=" + usedDates + "}";
  }
}
