/*
 * Starts or resumes a coroutine. Each method builds a continuation through
 * kotlin.coroutines.intrinsics and hands it to f_2 with a Result built from o_2.a. Any Throwable
 * from these steps is caught, and a Result built from it is passed to completion's o method, so
 * the failure reaches completion rather than the caller.
 */
package app.coroutines;

import function.Function1;
import function.Function2;

import kotlin.Result;
import kotlin.coroutines.c_2;
import kotlin.k_2;
import kotlin.o_2;

import kotlinx.coroutines.InternalCoroutinesApi;
import kotlinx.coroutines.internal.f_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CoroutineStartKt {
   @InternalCoroutinesApi
   public static final <T> void startCoroutine(@NotNull Function1<? super c_2<? super T>, ? extends Object> block, @NotNull c_2<? super T> completion) {
      try {
         kotlin.coroutines.c_2 continuation = kotlin.coroutines.intrinsics.a_2.c(kotlin.coroutines.intrinsics.a_2.a(block, completion));
         Result.a_2 companion = Result.a;
         f_2.c(continuation, Result.a(o_2.a), null, 2, null);
      } catch (Throwable e) {
         Result.a_2 companion = Result.a;
         completion.o(Result.a(k_2.a(e)));
      }

   }

   /**
    * Like startCoroutine, except the block also takes a receiver and onCancellation is forwarded
    * to f_2.b.
    */
   public static final <R, T> void startCoroutineCancellable(@NotNull Function2<? super R, ? super c_2<? super T>, ? extends Object> block, R receiver, @NotNull c_2<? super T> completion, @Nullable Function1<? super Throwable, o_2> onCancellation) {
      try {
         kotlin.coroutines.c_2 continuation = kotlin.coroutines.intrinsics.a_2.c(kotlin.coroutines.intrinsics.a_2.b(block, receiver, completion));
         Result.a_2 companion = Result.a;
         f_2.b(continuation, Result.a(o_2.a), onCancellation);
      } catch (Throwable e) {
         Result.a_2 companion = Result.a;
         completion.o(Result.a(k_2.a(e)));
      }

   }

   // Variant with a default for onCancellation: bit 4 of the mask means "not given".
   public static void startCoroutineCancellable(Function2 block, Object receiver, c_2 completion, Function1 onCancellation, int mask, Object marker) {
      // Only bit 4 of mask is tested: mask 4 or 6 drops the given onCancellation, mask 0 or 2
      // keeps it, and marker plays no part.
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineCancellable(block, receiver, completion, onCancellation);
   }

   /**
    * continuation is already built here, so only the intrinsics step and f_2.c remain inside the
    * try.
    */
   public static final void resumeCoroutine(@NotNull c_2<? super o_2> continuation, @NotNull c_2<?> completion) {
      try {
         kotlin.coroutines.c_2 intercepted = kotlin.coroutines.intrinsics.a_2.c(continuation);
         Result.a_2 companion = Result.a;
         f_2.c(intercepted, Result.a(o_2.a), null, 2, null);
      } catch (Throwable e) {
         Result.a_2 companion = Result.a;
         completion.o(Result.a(k_2.a(e)));
      }

   }
}
