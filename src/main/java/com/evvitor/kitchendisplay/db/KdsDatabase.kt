/*
 * Defines the app's Room database over nine entity tables and hands out one shared instance.
 * getInstance must run first, because existing only returns an instance that has already been
 * built. Upgrades from versions 1, 2 or 3 go through the chained migrations, each adding what the
 * next schema expects. An upgrade that no migration covers drops and recreates the tables instead.
 */
package com.evvitor.kitchendisplay.db

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.SkipQueryVerification
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evvitor.kitchendisplay.DateTypeConvert
import com.evvitor.kitchendisplay.db.dao.CategoryDao
import com.evvitor.kitchendisplay.db.dao.DeviceDao
import com.evvitor.kitchendisplay.db.dao.EmployeeDao
import com.evvitor.kitchendisplay.db.dao.LocationDao
import com.evvitor.kitchendisplay.db.dao.OrderDao
import com.evvitor.kitchendisplay.db.dao.OrderlineDao
import com.evvitor.kitchendisplay.db.dao.OrderlineModifierDao
import com.evvitor.kitchendisplay.db.dao.OrderlinePrepStatusDao
import com.evvitor.kitchendisplay.db.dao.SettingDao
import com.evvitor.kitchendisplay.db.entity.Category
import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.db.entity.Employee
import com.evvitor.kitchendisplay.db.entity.Location
import com.evvitor.kitchendisplay.db.entity.Order
import com.evvitor.kitchendisplay.db.entity.Orderline
import com.evvitor.kitchendisplay.db.entity.OrderlineModifier
import com.evvitor.kitchendisplay.db.entity.OrderlinePrepStatus
import com.evvitor.kitchendisplay.db.entity.Setting

@Database(
    entities = [Order::class, Orderline::class, OrderlineModifier::class, Device::class, Employee::class, Setting::class, Location::class, Category::class, OrderlinePrepStatus::class],
    version = 4, exportSchema = true
)
/**
 * SkipQueryVerification stops Room from checking DAO SQL against this schema at compile time, so
 * query errors show up only at run time.
 */
@TypeConverters(DateTypeConvert::class)
@SkipQueryVerification
abstract class KdsDatabase : RoomDatabase() {

    abstract fun orderDao(): OrderDao
    abstract fun orderlineDao(): OrderlineDao
    abstract fun orderlineModifierDao(): OrderlineModifierDao
    abstract fun orderlinePrepStatusDao(): OrderlinePrepStatusDao
    abstract fun deviceDao(): DeviceDao
    abstract fun employeeDao(): EmployeeDao
    abstract fun settingDao(): SettingDao
    abstract fun locationDao(): LocationDao
    abstract fun categoryDao(): CategoryDao

    companion object {

        /**
         * Volatile makes a write from one thread visible to the others, which the unlocked first
         * check in getInstance relies on.
         */
        @Volatile private var instance: KdsDatabase? = null
        private var context: Context? = null

        /**
         * Builds the database once under a lock on the class. Later calls return that same
         * instance, whatever context they pass.
         */
        fun getInstance(context: Context): KdsDatabase? {


            // Room runs the migrations below for known upgrade steps and wipes the tables only
            // when no path covers the installed version.
            if (instance == null) {
                synchronized(KdsDatabase::class) {
                    // Checked again, as another thread may have built it while this one waited
                    if (instance == null) instance = Room.databaseBuilder(
                        context.applicationContext, KdsDatabase::class.java,
                        "kds_database"
                    )
                        .fallbackToDestructiveMigration()
                        .addCallback(roomCallback)
                        .addMigrations(MIGRATION_1_2)
                        .addMigrations(MIGRATION_2_3)
                        .addMigrations(MIGRATION_3_4)
                        .build()

                }
            }



            this.context = context.applicationContext
            return instance
        }


        /**
         * Version 2 adds the orderline_status table, limited to one row per guid by a unique
         * index, and adds a status column on orderlines that defaults to an empty string.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE `orderline_status`(id INTEGER NOT NULL, guid TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT '', PRIMARY KEY(id))")
                database.execSQL("CREATE UNIQUE INDEX index_orderline_status_guid ON orderline_status(guid)")
                database.execSQL("ALTER TABLE orderlines ADD COLUMN status TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Version 3 adds four nullable selected_kds columns to devices, each with its own unique
         * index. SQLite treats NULLs as distinct, so many devices can leave a column empty, but no
         * two can share a non-null value.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE devices ADD COLUMN selected_kds INTEGER")
                database.execSQL("CREATE UNIQUE INDEX index_devices_selected_kds ON devices(selected_kds)")
                database.execSQL("ALTER TABLE devices ADD COLUMN selected_kds2 INTEGER")
                database.execSQL("CREATE UNIQUE INDEX index_devices_selected_kds2 ON devices(selected_kds2)")
                database.execSQL("ALTER TABLE devices ADD COLUMN selected_kds3 INTEGER")
                database.execSQL("CREATE UNIQUE INDEX index_devices_selected_kds3 ON devices(selected_kds3)")
                database.execSQL("ALTER TABLE devices ADD COLUMN selected_kds4 INTEGER")
                database.execSQL("CREATE UNIQUE INDEX index_devices_selected_kds4 ON devices(selected_kds4)")
            }
        }

        /**
         * Version 4 adds a synced flag to orderline_status, and rows already in the table get 0.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE orderline_status ADD COLUMN synced INTEGER NOT NULL DEFAULT 0")
            }
        }

        @SuppressLint("StaticFieldLeak")
        private val roomCallback = object : RoomDatabase.Callback() {
            // Runs only when the database file is first created, not on later opens or migrations.
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                PopulateDbAsyncTask(
                    instance
                ).execute()
            }
        }

        /**
         * Throws a NullPointerException if getInstance has not built the database yet or
         * destroyInstance has cleared it.
         */
        val existing: KdsDatabase
            get() = instance!!

        /**
         * Clears only the reference, so the next getInstance call builds a new database object.
         */
        fun destroyInstance() {
            instance = null
        }

    }

    class PopulateDbAsyncTask(db: KdsDatabase?) :
        AsyncTask<Unit?, Unit?, Unit?>() {
        override fun doInBackground(vararg params: Unit?) {


        }
    }


}
