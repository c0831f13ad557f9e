package milo.android.app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crash handler that BaseApp installs. */
@RunWith(RobolectricTestRunner.class)
public class CrashSaverTest {

	@Test
	public void anOutOfMemoryErrorGoesOnToTheDefaultHandlerOnlyFromTheMainThread() {
		CrashSaver saver = (CrashSaver) Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler before = saver.defaultHandler;
		List<Thread> handed = new ArrayList<>();
		saver.defaultHandler = (thread, throwable) -> handed.add(thread);
		try {
			saver.uncaughtException(new Thread(), new OutOfMemoryError());
			assertTrue(handed.isEmpty());
			Thread main = Looper.getMainLooper().getThread();
			saver.uncaughtException(main, new OutOfMemoryError());
			assertEquals(Collections.singletonList(main), handed);
		} finally {
			saver.defaultHandler = before;
		}
	}
}
