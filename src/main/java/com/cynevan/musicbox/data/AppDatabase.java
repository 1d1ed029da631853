/*
 * Abstract Room database that exposes the EQ-configuration and product DAOs.
 */
package com.cynevan.musicbox.data;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {

    public abstract EqConfigDao eqConfigDao();
    public abstract ProductDao productDao();
}
