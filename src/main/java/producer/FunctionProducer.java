package producer;

import app.coroutines.Suspension;
import app.functions.UnaryFunction;
import app.util.Checks;

import store.Producer;
import store.ProducerInput;

/**
 * Adapts a UnaryFunction to Producer. The continuation is never used; the function runs
 * synchronously on the calling thread.
 */
public final class FunctionProducer
  implements Producer
{
  private final UnaryFunction producer;
  
  public FunctionProducer(UnaryFunction produceNewData)
  {
    Checks.checkNotNullParameter(produceNewData, "produceNewData");
    producer = produceNewData;
  }
  
  @Override
  public Object produce(ProducerInput input, Suspension continuation)
  {
    return producer.invoke(input);
  }
}
