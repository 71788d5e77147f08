/*
 * Loads the app's resources under Robolectric and walks every nested class of R by reflection.
 * Each int id is resolved back to its package, type and entry name, and the result is compared
 * with the class and field that declare the id.
 */
package com.quasavo.sacontacts;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every id of the hand-written R must name the same resource in the table aapt built. */
@RunWith(RobolectricTestRunner.class)
public class HandWrittenRTest {
    @Test
    public void handWrittenIdsMatchTheResourceTable() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // Non-static fields and non-int fields are skipped, as is all of R.styleable, so
                // its ints are never looked up as resource ids.
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class || type == R.styleable.class) {
                    continue;
                }
                int id = f.getInt(null);
                // R spells '.' of style names as '_'
                String actual = res.getResourcePackageName(id) + ":" + res.getResourceTypeName(id) + "/"
                        + res.getResourceEntryName(id).replace('.', '_');
                assertEquals("com.quasavo.sacontacts:" + type.getSimpleName() + "/" + f.getName(), actual);
            }
        }
    }
}
