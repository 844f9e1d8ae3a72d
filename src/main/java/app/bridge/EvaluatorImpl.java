/*
 * Exposes expression evaluation: string results come from ContentUtils.resolve or resolveWithData,
 * boolean results from a new ExpressionEvaluator. The overloads taking a Map convert it through
 * MapConverter first, so a null map is evaluated against an empty data object. A null string
 * result throws NullPointerException instead of being returned.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.melvero.common.evaluator.IEvaluator;

import java.util.Map;

public final class EvaluatorImpl implements IEvaluator {
    @Override // com.melvero.common.evaluator.IEvaluator
    public String evaluate(String expression) {
        Intrinsics.checkNotNullParameter(expression, "expression");
        String resolve = ContentUtils.resolve(expression);
        Intrinsics.checkNotNullExpressionValue(resolve, "parseExpression(...)");
        return resolve;
    }

    @Override // com.melvero.common.evaluator.IEvaluator
    public String evaluate(String expression, Map data) {
        Intrinsics.checkNotNullParameter(expression, "expression");
        String resolveWithData = ContentUtils.resolveWithData(expression, MapConverter.toDataObject(data));
        Intrinsics.checkNotNullExpressionValue(resolveWithData, "parseExpression(...)");
        return resolveWithData;
    }

    @Override // com.melvero.common.evaluator.IEvaluator
    public boolean evaluateToBool(String expression) {
        Intrinsics.checkNotNullParameter(expression, "expression");
        // A fresh ExpressionEvaluator is built on each call, so no state carries over between
        // evaluations.
        return new ExpressionEvaluator(expression).evaluateBoolean();
    }

    @Override // com.melvero.common.evaluator.IEvaluator
    public boolean evaluateToBool(String expression, Map data) {
        Intrinsics.checkNotNullParameter(expression, "expression");
        return new ExpressionEvaluator(expression, MapConverter.toDataObject(data)).evaluateBoolean();
    }
}
