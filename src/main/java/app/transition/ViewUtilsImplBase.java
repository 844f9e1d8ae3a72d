package app.transition;

/**
 * Below API 29 the transition methods of View are hidden, so the public fallbacks are used.
 */
final class ViewUtilsImplBase extends ViewUtilsImpl {
}
