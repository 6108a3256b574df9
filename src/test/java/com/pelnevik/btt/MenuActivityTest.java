/*
 * Checks MenuActivity and the DatabaseHelper it opens under Robolectric: the launcher entry, the
 * installed shops and their order, lookup by id, insert, the subcategory count and replacement of
 * an older database. Each test starts from the freshly installed table of three shops, so its
 * numbers count from there.
 */
package com.pelnevik.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private static MenuActivity start() {
        // setup drives the activity through create, start and resume, so onCreate has already
        // built the list and the helper.
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    @Test
    public void startsFromTheLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The package's launch intent must name MenuActivity.
        assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
        assertNotNull(activity.databaseHelper);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstStartInstallsTheShopsSortedByNameWithTheirCity() {
        ListView list = start().findViewById(R.id.list);
        // Three shops are installed on first start, and the list shows them ordered by shop name,
        // not by city.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Cadena Suelta - Puerto Prueba", list.getAdapter().getItem(0));
        assertEquals("Pedal Norte - Villa Ejemplo", list.getAdapter().getItem(1));
        assertEquals("Rueda Libre - Villa Ejemplo", list.getAdapter().getItem(2));
    }

    @Test
    public void looksUpAShopByIdWithItsCity() {
        DatabaseHelper db = start().databaseHelper;
        Bicicleteria shop = db.getBicicleteria(2);
        assertEquals("Cadena Suelta", shop.getNombre());
        assertEquals("555-0202", shop.getTelefono());
        assertEquals("cadena@example.com", shop.getEmail());
        assertEquals("Puerto Prueba", shop.getNombreCiudad());
        // An id with no row gives null rather than an empty shop.
        assertNull(db.getBicicleteria(99));
    }

    @Test
    public void addsAShop() {
        DatabaseHelper db = start().databaseHelper;
        Bicicleteria shop = new Bicicleteria();
        shop.setNombre("Piñón Fijo");
        shop.setTelefono("555-0404");
        shop.setDireccion("Calle Tres 9");
        shop.setEmail("pinon@example.com");
        shop.setWww("pinon.example.com");
        long id = db.insertBicicleteria(shop);
        // With the three installed rows in place, the new row takes id 4.
        assertEquals(4, id);
        Cursor row = db.getReadableDatabase().rawQuery(
                "SELECT nombre, telefono, direccion, email, www FROM bicicleteria WHERE _id = ?",
                new String[]{String.valueOf(id)});
        row.moveToFirst();
        assertEquals("Piñón Fijo|555-0404|Calle Tres 9|pinon@example.com|pinon.example.com",
                row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2) + "|"
                        + row.getString(3) + "|" + row.getString(4));
        row.close();
    }

    @Test
    public void countsTheSubcategoriesOfACategory() {
        DatabaseHelper db = start().databaseHelper;
        // Returns a cursor whose first column holds the count; category 1 has three subcategories.
        Cursor count = db.countSubCategory(1);
        count.moveToFirst();
        assertEquals(3, count.getInt(0));
        count.close();
    }

    @Test
    public void anOlderDatabaseIsReplacedOnTheNextStartAndACurrentOneKept() {
        DatabaseHelper db = start().databaseHelper;
        // A shop with every field null still goes in, raising the count from 3 to 4.
        db.insertBicicleteria(new Bicicleteria());
        db.close();

        db = start().databaseHelper;
        // The version is unchanged on restart, so the file is kept and the added row survives.
        assertEquals(4, countShops(db));
        // Stamps the file with version 3, which the next helper treats as older. It rebuilds the
        // tables, and the count falls back to the three installed shops.
        db.getWritableDatabase().setVersion(3);
        db.close();

        assertEquals(3, countShops(start().databaseHelper));
    }

    private static int countShops(DatabaseHelper db) {
        // count(*) always yields one row, so moveToFirst succeeds even on an empty table.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT count(*) FROM bicicleteria", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
