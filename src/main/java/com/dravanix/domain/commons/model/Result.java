package com.dravanix.domain.commons.model;

import io.vavr.control.Either;

/**
 * Reads and builds the {@link Either} results passed between the platform's parts: the left side
 * holds the failure, the right side the success.
 */
public final class Result {

   private Result() {
      throw new UnsupportedOperationException("Utility class should not be instantiated!");
   }


   public static <F, S> Either<F, S> fail(final F failure) {
      return Either.left(failure);
   }


   public static <F, S> Either<F, S> success(final S success) {
      return Either.right(success);
   }


   public static boolean hasFailed(final Either<?, ?> result) {
      return result.isLeft();
   }


   public static boolean hasSucceeded(final Either<?, ?> result) {
      return result.isRight();
   }


   public static <F> F getFailure(final Either<F, ?> result) {
      return result.getLeft();
   }


   public static <S> S getSuccess(final Either<?, S> result) {
      return result.get();
   }
}
