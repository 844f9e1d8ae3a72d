package app.bridge;

import app.util.t_2;

import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.melvero.common.evaluator.IEvaluator;

import java.util.Map;

/**
 * Routes expression evaluation to ContentUtils and ExpressionEvaluator.
 */
public final class EvaluatorImpl implements IEvaluator {
    @Override // com.melvero.common.evaluator.IEvaluator
    public String evaluate(String expression) {
        t_2.f(expression, "expression");
        String resolve = ContentUtils.parseExpression(expression);
        t_2.e(resolve, "parseExpression(...)");
        return resolve;
    }

    @Override // com.melvero.common.evaluator.IEvaluator
    public String evaluate(String expression, Map<?, ?> data) {
        t_2.f(expression, "expression");
        // MapConverter turns a null data map into an empty JsonData, so the overloads with data
        // accept null.
        String resolveWithData = ContentUtils.parseExpression(expression, MapConverter.toDataObject(data));
        t_2.e(resolveWithData, "parseExpression(...)");
        return resolveWithData;
    }

    @Override // com.melvero.common.evaluator.IEvaluator
    public boolean evaluateToBool(String expression) {
        t_2.f(expression, "expression");
        // A new evaluator is built for every call, so no state carries over between evaluations.
        return new ExpressionEvaluator(expression).evaluateBoolean();
    }

    @Override // com.melvero.common.evaluator.IEvaluator
    public boolean evaluateToBool(String expression, Map<?, ?> data) {
        t_2.f(expression, "expression");
        return new ExpressionEvaluator(expression, MapConverter.toDataObject(data)).evaluateBoolean();
    }
}
