package com.britetia.sonimupdater;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for each test (it picks this class by its name), but
 * WorkManager's singleton outlives it: forget it first, as a new process would.
 */
public class TestAppUpdater extends AppUpdater {
    /**
     * Both fields must be cleared before super.onCreate(), which sets WorkManager up again for
     * this Application.
     */
    @Override
    public void onCreate() {
        try {
            for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // If a field name is not found, app start fails at once.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
