/*
 * Helpers that make the tests wait for the app's asynchronous work. ate alternates real sleeps,
 * which let background threads run, with advancing the Robolectric main looper, for up to 15 s.
 * segurarTarefas and soltarTarefas use the serial AsyncTask executor to hold the app's tasks back
 * and then release them.
 */
package com.fenlalor.zaplista;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.os.AsyncTask;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the main looper until the app's background work has shown what the test waits for. */
public final class Espera {

	public static void ate(BooleanSupplier condicao) {
		long fim = System.currentTimeMillis() + 15000;
		// Runs whatever is already queued first, so a condition that is already met costs no
		// sleep.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condicao.getAsBoolean()) {
			if (System.currentTimeMillis() > fim) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Advances the looper's clock by 20 ms, so delayed posts also run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Holds back the app's tasks (they run one after another) until the latch is released. */
	public static CountDownLatch segurarTarefas() {
		CountDownLatch solta = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				solta.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		return solta;
	}

	/** Releases the tasks and waits until those queued so far have done their background work. */
	public static void soltarTarefas(CountDownLatch solta) throws InterruptedException {
		CountDownLatch feitas = new CountDownLatch(1);
		// Queued after every held task, so it counts down only once those tasks have finished
		// their background part.
		AsyncTask.SERIAL_EXECUTOR.execute(feitas::countDown);
		solta.countDown();
		if (!feitas.await(15, TimeUnit.SECONDS)) {
			throw new AssertionError("timed out");
		}
	}
}
