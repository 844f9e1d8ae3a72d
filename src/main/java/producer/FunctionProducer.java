package producer;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Adapts a Function1 to Producer. The continuation is never used; the function runs
 * synchronously on the calling thread.
 */
public final class FunctionProducer
  implements CorruptionHandler
{
  private final Function1 producer;
  
  public FunctionProducer(Function1 produceNewData)
  {
    Intrinsics.checkNotNullParameter(produceNewData, "produceNewData");
    producer = produceNewData;
  }
  
  @Override
  public Object handleCorruption(CorruptionException input, Continuation continuation)
  {
    return producer.invoke(input);
  }
}
