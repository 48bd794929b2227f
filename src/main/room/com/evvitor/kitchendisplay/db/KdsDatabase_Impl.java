/*
 * Defines the SQLite schema for orders, order lines and their modifiers, payments, locations,
 * employees, devices, settings, categories and per-line status rows, and hands out the data-access
 * objects that work on it. The open-helper callback built in createOpenHelper creates the tables
 * on a fresh file, checks them after a migration, and switches on foreign keys each time a
 * connection opens. The invalidation tracker is given the same ten table names, so observers hear
 * about writes to each of them. clearAllTables empties every table in one transaction and then
 * compacts the file. Each DAO getter creates its DAO once per database instance and returns that
 * instance on later calls.
 */
package com.evvitor.kitchendisplay.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.evvitor.kitchendisplay.db.dao.CategoryDao;
import com.evvitor.kitchendisplay.db.dao.CategoryDao_Impl;
import com.evvitor.kitchendisplay.db.dao.DeviceDao;
import com.evvitor.kitchendisplay.db.dao.DeviceDao_Impl;
import com.evvitor.kitchendisplay.db.dao.EmployeeDao;
import com.evvitor.kitchendisplay.db.dao.EmployeeDao_Impl;
import com.evvitor.kitchendisplay.db.dao.LocationDao;
import com.evvitor.kitchendisplay.db.dao.LocationDao_Impl;
import com.evvitor.kitchendisplay.db.dao.OrderDao;
import com.evvitor.kitchendisplay.db.dao.OrderDao_Impl;
import com.evvitor.kitchendisplay.db.dao.OrderlineDao;
import com.evvitor.kitchendisplay.db.dao.OrderlineDao_Impl;
import com.evvitor.kitchendisplay.db.dao.OrderlineModifierDao;
import com.evvitor.kitchendisplay.db.dao.OrderlineModifierDao_Impl;
import com.evvitor.kitchendisplay.db.dao.OrderlinePrepStatusDao;
import com.evvitor.kitchendisplay.db.dao.OrderlinePrepStatusDao_Impl;
import com.evvitor.kitchendisplay.db.dao.SettingDao;
import com.evvitor.kitchendisplay.db.dao.SettingDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete database behind KdsDatabase. It supplies the open helper, the invalidation tracker, the
 * full wipe and the lazily built DAOs. Every DAO is constructed with this instance, so all DAOs
 * share its connection, transactions and tracker.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class KdsDatabase_Impl extends KdsDatabase {
  // Holds the DAO once built. The field is volatile so that the lock-free read in
  // orderlineModifierDao sees a fully constructed object when another thread has just stored it.
  // The other DAO fields below follow the same rule.
  private volatile OrderlineModifierDao _orderlineModifierDao;

  private volatile OrderlineDao _orderlineDao;

  private volatile OrderDao _orderDao;

  private volatile SettingDao _settingDao;

  private volatile DeviceDao _deviceDao;

  private volatile EmployeeDao _employeeDao;

  private volatile LocationDao _locationDao;

  private volatile CategoryDao _categoryDao;

  // The validation error for orderline_status names the OrderlinePrepStatus entity, which ties
  // that table to this DAO's entity type.
  private volatile OrderlinePrepStatusDao _orderlinePrepStatusDao;

  // Builds the SQLite open helper. It wraps the schema delegate below in a RoomOpenHelper, adds
  // the two hash strings that Room compares with room_master_table on open, and passes the result
  // to the factory taken from the configuration. The factory therefore decides which SQLite
  // implementation backs the database.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 4 is the schema version. A file stored at another version goes through the configured
    // migrations, and validateMigration then checks the result against the tables declared here.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      // Builds the full schema, ten tables plus their unique indexes, and then records the schema
      // hash. Tables are created with IF NOT EXISTS, but the indexes carry no such guard, so each
      // index name must not already exist when this runs.
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Order lines. SQLite accepts a foreign key naming orders before that table exists,
        // because references are only resolved when rows are written. With foreign keys on,
        // deleting an order deletes its lines through ON DELETE CASCADE. The id uses
        // AUTOINCREMENT, so a deleted id is never handed out again.
        db.execSQL("CREATE TABLE IF NOT EXISTS `orderlines` (`name` TEXT NOT NULL, `guid` TEXT NOT NULL, `discount` REAL NOT NULL, `discount_type` INTEGER NOT NULL, `discount_value` REAL NOT NULL, `price` REAL NOT NULL, `qty` REAL NOT NULL, `sku` TEXT NOT NULL, `subtotal` REAL NOT NULL, `tax` REAL NOT NULL, `tax_percentage` REAL NOT NULL, `tax_class_type` INTEGER NOT NULL, `tax_class_id` INTEGER NOT NULL, `total` REAL NOT NULL, `tax_rounding_diff` REAL NOT NULL, `product_id` INTEGER NOT NULL, `enable_custom_price` INTEGER, `category_id` INTEGER, `warehouse_id` INTEGER, `gcno` TEXT NOT NULL, `reward_gcno` TEXT, `reward_amount` REAL, `reward_id` INTEGER, `note` TEXT NOT NULL, `returned` REAL NOT NULL, `refunded` REAL NOT NULL, `order_id` INTEGER NOT NULL, `selected` INTEGER, `print` INTEGER NOT NULL, `print_result` TEXT NOT NULL, `printer_ids` TEXT NOT NULL, `parent_id` INTEGER, `pricerule_id` INTEGER, `pricerule_discount` REAL NOT NULL, `status` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, FOREIGN KEY(`order_id`) REFERENCES `orders`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // A unique index on a nullable column. SQLite counts NULLs as distinct, so any number of
        // lines may leave selected NULL, but at most one line may hold a given non-null value.
        // Example: after one line is stored with selected = 1, a second insert or update setting
        // selected = 1 fails with a constraint error.
        db.execSQL("CREATE UNIQUE INDEX `index_orderlines_selected` ON `orderlines` (`selected`)");
        // Modifiers hang off order lines through order_item_id. Deleting an order therefore
        // cascades twice: orders to orderlines, then orderlines to orderlinemodifiers.
        db.execSQL("CREATE TABLE IF NOT EXISTS `orderlinemodifiers` (`qty` REAL NOT NULL, `order_item_id` INTEGER NOT NULL, `modifier_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `price` REAL NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, FOREIGN KEY(`order_item_id`) REFERENCES `orderlines`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Orders table. It has no foreign keys of its own, but orderlines and orderpayments both
        // point at its id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `orders` (`all_tax_rates` TEXT NOT NULL, `discount` REAL NOT NULL, `discount_qty` REAL NOT NULL, `subtotal` REAL NOT NULL, `tax` REAL NOT NULL, `tax_rounding_diff` REAL NOT NULL, `total` REAL NOT NULL, `modifiers_total` REAL NOT NULL, `reward_total` REAL NOT NULL, `status` TEXT NOT NULL, `customer_name` TEXT, `customer_id` INTEGER, `customer_guid` TEXT, `customer_group` INTEGER, `location_name` TEXT NOT NULL, `location_id` INTEGER NOT NULL, `employee_name` TEXT NOT NULL, `employee_id` INTEGER NOT NULL, `shift_id` INTEGER NOT NULL, `reservation_id` INTEGER, `pos_id` INTEGER NOT NULL, `screen_name` TEXT NOT NULL, `table_no` TEXT NOT NULL, `label` TEXT NOT NULL, `note` TEXT NOT NULL, `guid` TEXT NOT NULL, `selected` INTEGER, `sync` INTEGER NOT NULL, `dbkey` TEXT NOT NULL, `order_type` TEXT NOT NULL, `invoice_id` INTEGER, `additional` TEXT NOT NULL, `last_update` TEXT NOT NULL, `printed_at` INTEGER NOT NULL, `pricerule_ids` TEXT NOT NULL, `pricerule_discount` REAL NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // Keeps at most one order per non-null selected value, while any number of orders may
        // leave it NULL.
        db.execSQL("CREATE UNIQUE INDEX `index_orders_selected` ON `orders` (`selected`)");
        // Payments also cascade from orders. order_id is nullable, and SQLite does not check a
        // foreign key whose child column is NULL, so a payment may exist without an order.
        db.execSQL("CREATE TABLE IF NOT EXISTS `orderpayments` (`amount` REAL NOT NULL, `change` REAL NOT NULL, `refunded` REAL NOT NULL, `tax_refunded` REAL NOT NULL, `method_code` TEXT NOT NULL, `name` TEXT NOT NULL, `card_type` TEXT NOT NULL, `host_code` TEXT NOT NULL, `digits` TEXT NOT NULL, `ref_num` TEXT NOT NULL, `auth_code` TEXT NOT NULL, `card_name` TEXT NOT NULL, `device_id` TEXT NOT NULL, `additional` TEXT NOT NULL, `tip_amount` REAL NOT NULL, `adjusted` REAL NOT NULL, `total_paid` REAL NOT NULL, `order_id` INTEGER, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, FOREIGN KEY(`order_id`) REFERENCES `orders`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Locations use a plain INTEGER primary key with no AUTOINCREMENT. If rows are inserted
        // without an id, SQLite may reuse the id of a deleted row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `locations` (`name` TEXT NOT NULL, `bio` TEXT NOT NULL, `phone` TEXT NOT NULL, `email` TEXT NOT NULL, `location_type` INTEGER, `street` TEXT NOT NULL, `city` TEXT NOT NULL, `state` TEXT NOT NULL, `postcode` TEXT NOT NULL, `country` INTEGER, `receipt_config` TEXT NOT NULL, `label_config` TEXT NOT NULL, `allow_tips` INTEGER NOT NULL, `parent_id` INTEGER, `category_id` INTEGER, `category_ids` TEXT NOT NULL, `warehouse_id` INTEGER, `selected` INTEGER, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // At most one location per non-null selected value.
        db.execSQL("CREATE UNIQUE INDEX `index_locations_selected` ON `locations` (`selected`)");
        // Employees, keyed by id like locations.
        db.execSQL("CREATE TABLE IF NOT EXISTS `employees` (`name` TEXT NOT NULL, `email` TEXT NOT NULL, `phone` TEXT NOT NULL, `position` TEXT NOT NULL, `address` TEXT NOT NULL, `city` TEXT NOT NULL, `state` TEXT NOT NULL, `country` TEXT NOT NULL, `pin` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, `last_name` TEXT NOT NULL, `selected` INTEGER, `cart_permission` TEXT NOT NULL, `allow_tables` TEXT NOT NULL, `drawer_id` INTEGER, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // At most one employee per non-null selected value.
        db.execSQL("CREATE UNIQUE INDEX `index_employees_selected` ON `employees` (`selected`)");
        // One device row carries a separate nullable selected_* column for each role. Each of
        // these columns gets its own unique index below.
        db.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`device_id` TEXT NOT NULL, `device_name` TEXT NOT NULL, `device_type` TEXT NOT NULL, `device_model` TEXT NOT NULL, `key` TEXT NOT NULL, `ip_address` TEXT NOT NULL, `int_addr` TEXT NOT NULL, `connection_id` TEXT NOT NULL, `proxy_id` TEXT NOT NULL, `company_id` INTEGER NOT NULL, `location_id` INTEGER NOT NULL, `custom_print` TEXT NOT NULL, `selected_payment` INTEGER, `selected_print` INTEGER, `selected_print2` INTEGER, `selected_print3` INTEGER, `selected_print4` INTEGER, `selected_print5` INTEGER, `selected_print6` INTEGER, `selected_print7` INTEGER, `selected_label` INTEGER, `selected_drawer` INTEGER, `selected_frontfacing` INTEGER, `selected_kds` INTEGER, `selected_kds2` INTEGER, `selected_kds3` INTEGER, `selected_kds4` INTEGER, `additional` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // This index and the fourteen after it each allow at most one device per non-null value in
        // their column. Example: if device A has selected_kds = 1, writing selected_kds = 1 on
        // device B fails until A's value is cleared or changed. selected_kds2 is constrained
        // separately.
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_payment` ON `devices` (`selected_payment`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_print` ON `devices` (`selected_print`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_print2` ON `devices` (`selected_print2`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_print3` ON `devices` (`selected_print3`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_print4` ON `devices` (`selected_print4`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_print5` ON `devices` (`selected_print5`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_print6` ON `devices` (`selected_print6`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_print7` ON `devices` (`selected_print7`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_label` ON `devices` (`selected_label`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_drawer` ON `devices` (`selected_drawer`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_frontfacing` ON `devices` (`selected_frontfacing`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_kds` ON `devices` (`selected_kds`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_kds2` ON `devices` (`selected_kds2`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_kds3` ON `devices` (`selected_kds3`)");
        db.execSQL("CREATE UNIQUE INDEX `index_devices_selected_kds4` ON `devices` (`selected_kds4`)");
        // Settings are keyed by the text code, not by id. A second row with the same code
        // conflicts, while two rows may share an id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`value` TEXT NOT NULL, `id` INTEGER NOT NULL, `code` TEXT NOT NULL, PRIMARY KEY(`code`))");
        // Categories have no indexes and no foreign keys.
        db.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`name` TEXT NOT NULL, `description` TEXT NOT NULL, `sort_order` INTEGER, `parent_id` INTEGER, `picture` TEXT NOT NULL, `printer_ids` TEXT NOT NULL, `status` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Status rows are keyed by guid. They have no foreign key to orderlines, so deleting an
        // order line leaves its status row in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `orderline_status` (`guid` TEXT NOT NULL, `status` TEXT NOT NULL, `synced` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // Allows only one status row per guid. Inserting a second row with an existing guid fails
        // unless the insert uses a replacing conflict strategy.
        db.execSQL("CREATE UNIQUE INDEX `index_orderline_status_guid` ON `orderline_status` (`guid`)");
        // Room's bookkeeping table, which holds a single row with id 42.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash must equal the first string passed to RoomOpenHelper. Room reads it back
        // on each open and refuses a file whose hash does not match, so the two literals have to
        // change together.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"2b4232d9266f8a0daced529bf4499361\")");
      }

      // Drops the ten data tables. SQLite drops each table's indexes along with it.
      // room_master_table is not dropped.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `orderlines`");
        db.execSQL("DROP TABLE IF EXISTS `orderlinemodifiers`");
        db.execSQL("DROP TABLE IF EXISTS `orders`");
        db.execSQL("DROP TABLE IF EXISTS `orderpayments`");
        db.execSQL("DROP TABLE IF EXISTS `locations`");
        db.execSQL("DROP TABLE IF EXISTS `employees`");
        db.execSQL("DROP TABLE IF EXISTS `devices`");
        db.execSQL("DROP TABLE IF EXISTS `settings`");
        db.execSQL("DROP TABLE IF EXISTS `categories`");
        db.execSQL("DROP TABLE IF EXISTS `orderline_status`");
      }

      // Forwards creation of a new database file to every registered callback, in registration
      // order. If none are registered, it does nothing.
      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs on every open. The connection is stored, foreign keys are enabled, and the
      // invalidation tracker is set up before any user callback runs, so callbacks see a database
      // with cascades active and change tracking in place.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Stores the connection that the base class uses for transactions and queries.
        mDatabase = db;
        // SQLite leaves foreign key enforcement off on each new connection. Without this line,
        // none of the ON DELETE CASCADE rules above would fire.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the tracker's change-tracking setup on this connection, so writes to the ten
        // listed tables can be reported.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Runs before any migration step. It removes full-text-search sync triggers that Room may
      // have left, so they cannot fire while tables are being altered.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing is needed after migration. The schema check happens in validateMigration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Checks that a migrated database matches this schema exactly. Table by table, it builds the
      // expected columns, foreign keys and indexes, reads the real ones from the file, and throws
      // on the first table that differs. Tables after the failing one are not checked. Changing a
      // CREATE statement without the matching change here, or the reverse, makes every migration
      // fail.
      @Override
      protected void validateMigration(SupportSQLiteDatabase db) {
        // Each Column is given its name, its declared type, whether it is NOT NULL, and its
        // position in the primary key, where 0 means the column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsOrderlines = new HashMap<String, TableInfo.Column>(36);
        _columnsOrderlines.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsOrderlines.put("guid", new TableInfo.Column("guid", "TEXT", true, 0));
        _columnsOrderlines.put("discount", new TableInfo.Column("discount", "REAL", true, 0));
        _columnsOrderlines.put("discount_type", new TableInfo.Column("discount_type", "INTEGER", true, 0));
        _columnsOrderlines.put("discount_value", new TableInfo.Column("discount_value", "REAL", true, 0));
        _columnsOrderlines.put("price", new TableInfo.Column("price", "REAL", true, 0));
        _columnsOrderlines.put("qty", new TableInfo.Column("qty", "REAL", true, 0));
        _columnsOrderlines.put("sku", new TableInfo.Column("sku", "TEXT", true, 0));
        _columnsOrderlines.put("subtotal", new TableInfo.Column("subtotal", "REAL", true, 0));
        _columnsOrderlines.put("tax", new TableInfo.Column("tax", "REAL", true, 0));
        _columnsOrderlines.put("tax_percentage", new TableInfo.Column("tax_percentage", "REAL", true, 0));
        _columnsOrderlines.put("tax_class_type", new TableInfo.Column("tax_class_type", "INTEGER", true, 0));
        _columnsOrderlines.put("tax_class_id", new TableInfo.Column("tax_class_id", "INTEGER", true, 0));
        _columnsOrderlines.put("total", new TableInfo.Column("total", "REAL", true, 0));
        _columnsOrderlines.put("tax_rounding_diff", new TableInfo.Column("tax_rounding_diff", "REAL", true, 0));
        _columnsOrderlines.put("product_id", new TableInfo.Column("product_id", "INTEGER", true, 0));
        _columnsOrderlines.put("enable_custom_price", new TableInfo.Column("enable_custom_price", "INTEGER", false, 0));
        _columnsOrderlines.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0));
        _columnsOrderlines.put("warehouse_id", new TableInfo.Column("warehouse_id", "INTEGER", false, 0));
        _columnsOrderlines.put("gcno", new TableInfo.Column("gcno", "TEXT", true, 0));
        _columnsOrderlines.put("reward_gcno", new TableInfo.Column("reward_gcno", "TEXT", false, 0));
        _columnsOrderlines.put("reward_amount", new TableInfo.Column("reward_amount", "REAL", false, 0));
        _columnsOrderlines.put("reward_id", new TableInfo.Column("reward_id", "INTEGER", false, 0));
        _columnsOrderlines.put("note", new TableInfo.Column("note", "TEXT", true, 0));
        _columnsOrderlines.put("returned", new TableInfo.Column("returned", "REAL", true, 0));
        _columnsOrderlines.put("refunded", new TableInfo.Column("refunded", "REAL", true, 0));
        _columnsOrderlines.put("order_id", new TableInfo.Column("order_id", "INTEGER", true, 0));
        _columnsOrderlines.put("selected", new TableInfo.Column("selected", "INTEGER", false, 0));
        _columnsOrderlines.put("print", new TableInfo.Column("print", "INTEGER", true, 0));
        _columnsOrderlines.put("print_result", new TableInfo.Column("print_result", "TEXT", true, 0));
        _columnsOrderlines.put("printer_ids", new TableInfo.Column("printer_ids", "TEXT", true, 0));
        _columnsOrderlines.put("parent_id", new TableInfo.Column("parent_id", "INTEGER", false, 0));
        _columnsOrderlines.put("pricerule_id", new TableInfo.Column("pricerule_id", "INTEGER", false, 0));
        _columnsOrderlines.put("pricerule_discount", new TableInfo.Column("pricerule_discount", "REAL", true, 0));
        _columnsOrderlines.put("status", new TableInfo.Column("status", "TEXT", true, 0));
        // Position 1 marks id as the first and only primary-key column, matching the AUTOINCREMENT
        // key in the CREATE statement.
        _columnsOrderlines.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderlines = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the parent table, the ON DELETE action, the ON UPDATE action, the
        // child columns and the parent columns. They match the CASCADE and NO ACTION clauses
        // written in createAllTables.
        _foreignKeysOrderlines.add(new TableInfo.ForeignKey("orders", "CASCADE", "NO ACTION", Arrays.asList("order_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesOrderlines = new HashSet<TableInfo.Index>(1);
        // The true flag marks the index as unique. A non-unique index with the same name and
        // column would not compare equal.
        _indicesOrderlines.add(new TableInfo.Index("index_orderlines_selected", true, Arrays.asList("selected")));
        final TableInfo _infoOrderlines = new TableInfo("orderlines", _columnsOrderlines, _foreignKeysOrderlines, _indicesOrderlines);
        // Reads the table's real columns, foreign keys and indexes from the open file.
        final TableInfo _existingOrderlines = TableInfo.read(db, "orderlines");
        // On a mismatch, the exception text holds both the expected and the found description.
        // This is the quickest way to see which column, key or index a migration left out.
        if (!_infoOrderlines.equals(_existingOrderlines)) {
          throw new IllegalStateException("Migration didn't properly handle orderlines(com.evvitor.kitchendisplay.db.entity.Orderline).\n"
                  + " Expected:\n" + _infoOrderlines + "\n"
                  + " Found:\n" + _existingOrderlines);
        }
        // Expected layout for modifiers: six columns, with one foreign key cascading from
        // orderlines, and no indexes.
        final HashMap<String, TableInfo.Column> _columnsOrderlinemodifiers = new HashMap<String, TableInfo.Column>(6);
        _columnsOrderlinemodifiers.put("qty", new TableInfo.Column("qty", "REAL", true, 0));
        _columnsOrderlinemodifiers.put("order_item_id", new TableInfo.Column("order_item_id", "INTEGER", true, 0));
        _columnsOrderlinemodifiers.put("modifier_id", new TableInfo.Column("modifier_id", "INTEGER", true, 0));
        _columnsOrderlinemodifiers.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsOrderlinemodifiers.put("price", new TableInfo.Column("price", "REAL", true, 0));
        _columnsOrderlinemodifiers.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderlinemodifiers = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysOrderlinemodifiers.add(new TableInfo.ForeignKey("orderlines", "CASCADE", "NO ACTION", Arrays.asList("order_item_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesOrderlinemodifiers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrderlinemodifiers = new TableInfo("orderlinemodifiers", _columnsOrderlinemodifiers, _foreignKeysOrderlinemodifiers, _indicesOrderlinemodifiers);
        final TableInfo _existingOrderlinemodifiers = TableInfo.read(db, "orderlinemodifiers");
        if (!_infoOrderlinemodifiers.equals(_existingOrderlinemodifiers)) {
          throw new IllegalStateException("Migration didn't properly handle orderlinemodifiers(com.evvitor.kitchendisplay.db.entity.OrderlineModifier).\n"
                  + " Expected:\n" + _infoOrderlinemodifiers + "\n"
                  + " Found:\n" + _existingOrderlinemodifiers);
        }
        // Expected layout for orders: thirty-seven columns, no foreign keys, and the single unique
        // index on selected.
        final HashMap<String, TableInfo.Column> _columnsOrders = new HashMap<String, TableInfo.Column>(37);
        _columnsOrders.put("all_tax_rates", new TableInfo.Column("all_tax_rates", "TEXT", true, 0));
        _columnsOrders.put("discount", new TableInfo.Column("discount", "REAL", true, 0));
        _columnsOrders.put("discount_qty", new TableInfo.Column("discount_qty", "REAL", true, 0));
        _columnsOrders.put("subtotal", new TableInfo.Column("subtotal", "REAL", true, 0));
        _columnsOrders.put("tax", new TableInfo.Column("tax", "REAL", true, 0));
        _columnsOrders.put("tax_rounding_diff", new TableInfo.Column("tax_rounding_diff", "REAL", true, 0));
        _columnsOrders.put("total", new TableInfo.Column("total", "REAL", true, 0));
        _columnsOrders.put("modifiers_total", new TableInfo.Column("modifiers_total", "REAL", true, 0));
        _columnsOrders.put("reward_total", new TableInfo.Column("reward_total", "REAL", true, 0));
        _columnsOrders.put("status", new TableInfo.Column("status", "TEXT", true, 0));
        _columnsOrders.put("customer_name", new TableInfo.Column("customer_name", "TEXT", false, 0));
        _columnsOrders.put("customer_id", new TableInfo.Column("customer_id", "INTEGER", false, 0));
        _columnsOrders.put("customer_guid", new TableInfo.Column("customer_guid", "TEXT", false, 0));
        _columnsOrders.put("customer_group", new TableInfo.Column("customer_group", "INTEGER", false, 0));
        _columnsOrders.put("location_name", new TableInfo.Column("location_name", "TEXT", true, 0));
        _columnsOrders.put("location_id", new TableInfo.Column("location_id", "INTEGER", true, 0));
        _columnsOrders.put("employee_name", new TableInfo.Column("employee_name", "TEXT", true, 0));
        _columnsOrders.put("employee_id", new TableInfo.Column("employee_id", "INTEGER", true, 0));
        _columnsOrders.put("shift_id", new TableInfo.Column("shift_id", "INTEGER", true, 0));
        _columnsOrders.put("reservation_id", new TableInfo.Column("reservation_id", "INTEGER", false, 0));
        _columnsOrders.put("pos_id", new TableInfo.Column("pos_id", "INTEGER", true, 0));
        _columnsOrders.put("screen_name", new TableInfo.Column("screen_name", "TEXT", true, 0));
        _columnsOrders.put("table_no", new TableInfo.Column("table_no", "TEXT", true, 0));
        _columnsOrders.put("label", new TableInfo.Column("label", "TEXT", true, 0));
        _columnsOrders.put("note", new TableInfo.Column("note", "TEXT", true, 0));
        _columnsOrders.put("guid", new TableInfo.Column("guid", "TEXT", true, 0));
        _columnsOrders.put("selected", new TableInfo.Column("selected", "INTEGER", false, 0));
        _columnsOrders.put("sync", new TableInfo.Column("sync", "INTEGER", true, 0));
        _columnsOrders.put("dbkey", new TableInfo.Column("dbkey", "TEXT", true, 0));
        _columnsOrders.put("order_type", new TableInfo.Column("order_type", "TEXT", true, 0));
        _columnsOrders.put("invoice_id", new TableInfo.Column("invoice_id", "INTEGER", false, 0));
        _columnsOrders.put("additional", new TableInfo.Column("additional", "TEXT", true, 0));
        _columnsOrders.put("last_update", new TableInfo.Column("last_update", "TEXT", true, 0));
        _columnsOrders.put("printed_at", new TableInfo.Column("printed_at", "INTEGER", true, 0));
        _columnsOrders.put("pricerule_ids", new TableInfo.Column("pricerule_ids", "TEXT", true, 0));
        _columnsOrders.put("pricerule_discount", new TableInfo.Column("pricerule_discount", "REAL", true, 0));
        _columnsOrders.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrders = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrders = new HashSet<TableInfo.Index>(1);
        _indicesOrders.add(new TableInfo.Index("index_orders_selected", true, Arrays.asList("selected")));
        final TableInfo _infoOrders = new TableInfo("orders", _columnsOrders, _foreignKeysOrders, _indicesOrders);
        final TableInfo _existingOrders = TableInfo.read(db, "orders");
        if (!_infoOrders.equals(_existingOrders)) {
          throw new IllegalStateException("Migration didn't properly handle orders(com.evvitor.kitchendisplay.db.entity.Order).\n"
                  + " Expected:\n" + _infoOrders + "\n"
                  + " Found:\n" + _existingOrders);
        }
        // Expected layout for payments. order_id is declared nullable here as in the CREATE
        // statement, and the foreign key to orders cascades.
        final HashMap<String, TableInfo.Column> _columnsOrderpayments = new HashMap<String, TableInfo.Column>(19);
        _columnsOrderpayments.put("amount", new TableInfo.Column("amount", "REAL", true, 0));
        _columnsOrderpayments.put("change", new TableInfo.Column("change", "REAL", true, 0));
        _columnsOrderpayments.put("refunded", new TableInfo.Column("refunded", "REAL", true, 0));
        _columnsOrderpayments.put("tax_refunded", new TableInfo.Column("tax_refunded", "REAL", true, 0));
        _columnsOrderpayments.put("method_code", new TableInfo.Column("method_code", "TEXT", true, 0));
        _columnsOrderpayments.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsOrderpayments.put("card_type", new TableInfo.Column("card_type", "TEXT", true, 0));
        _columnsOrderpayments.put("host_code", new TableInfo.Column("host_code", "TEXT", true, 0));
        _columnsOrderpayments.put("digits", new TableInfo.Column("digits", "TEXT", true, 0));
        _columnsOrderpayments.put("ref_num", new TableInfo.Column("ref_num", "TEXT", true, 0));
        _columnsOrderpayments.put("auth_code", new TableInfo.Column("auth_code", "TEXT", true, 0));
        _columnsOrderpayments.put("card_name", new TableInfo.Column("card_name", "TEXT", true, 0));
        _columnsOrderpayments.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 0));
        _columnsOrderpayments.put("additional", new TableInfo.Column("additional", "TEXT", true, 0));
        _columnsOrderpayments.put("tip_amount", new TableInfo.Column("tip_amount", "REAL", true, 0));
        _columnsOrderpayments.put("adjusted", new TableInfo.Column("adjusted", "REAL", true, 0));
        _columnsOrderpayments.put("total_paid", new TableInfo.Column("total_paid", "REAL", true, 0));
        _columnsOrderpayments.put("order_id", new TableInfo.Column("order_id", "INTEGER", false, 0));
        _columnsOrderpayments.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderpayments = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysOrderpayments.add(new TableInfo.ForeignKey("orders", "CASCADE", "NO ACTION", Arrays.asList("order_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesOrderpayments = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrderpayments = new TableInfo("orderpayments", _columnsOrderpayments, _foreignKeysOrderpayments, _indicesOrderpayments);
        final TableInfo _existingOrderpayments = TableInfo.read(db, "orderpayments");
        if (!_infoOrderpayments.equals(_existingOrderpayments)) {
          throw new IllegalStateException("Migration didn't properly handle orderpayments(com.evvitor.kitchendisplay.db.entity.Orderpayment).\n"
                  + " Expected:\n" + _infoOrderpayments + "\n"
                  + " Found:\n" + _existingOrderpayments);
        }
        // Expected layout for locations: nineteen columns and the unique index on selected.
        final HashMap<String, TableInfo.Column> _columnsLocations = new HashMap<String, TableInfo.Column>(19);
        _columnsLocations.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsLocations.put("bio", new TableInfo.Column("bio", "TEXT", true, 0));
        _columnsLocations.put("phone", new TableInfo.Column("phone", "TEXT", true, 0));
        _columnsLocations.put("email", new TableInfo.Column("email", "TEXT", true, 0));
        _columnsLocations.put("location_type", new TableInfo.Column("location_type", "INTEGER", false, 0));
        _columnsLocations.put("street", new TableInfo.Column("street", "TEXT", true, 0));
        _columnsLocations.put("city", new TableInfo.Column("city", "TEXT", true, 0));
        _columnsLocations.put("state", new TableInfo.Column("state", "TEXT", true, 0));
        _columnsLocations.put("postcode", new TableInfo.Column("postcode", "TEXT", true, 0));
        _columnsLocations.put("country", new TableInfo.Column("country", "INTEGER", false, 0));
        _columnsLocations.put("receipt_config", new TableInfo.Column("receipt_config", "TEXT", true, 0));
        _columnsLocations.put("label_config", new TableInfo.Column("label_config", "TEXT", true, 0));
        _columnsLocations.put("allow_tips", new TableInfo.Column("allow_tips", "INTEGER", true, 0));
        _columnsLocations.put("parent_id", new TableInfo.Column("parent_id", "INTEGER", false, 0));
        _columnsLocations.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0));
        _columnsLocations.put("category_ids", new TableInfo.Column("category_ids", "TEXT", true, 0));
        _columnsLocations.put("warehouse_id", new TableInfo.Column("warehouse_id", "INTEGER", false, 0));
        _columnsLocations.put("selected", new TableInfo.Column("selected", "INTEGER", false, 0));
        _columnsLocations.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocations = new HashSet<TableInfo.Index>(1);
        _indicesLocations.add(new TableInfo.Index("index_locations_selected", true, Arrays.asList("selected")));
        final TableInfo _infoLocations = new TableInfo("locations", _columnsLocations, _foreignKeysLocations, _indicesLocations);
        final TableInfo _existingLocations = TableInfo.read(db, "locations");
        if (!_infoLocations.equals(_existingLocations)) {
          throw new IllegalStateException("Migration didn't properly handle locations(com.evvitor.kitchendisplay.db.entity.Location).\n"
                  + " Expected:\n" + _infoLocations + "\n"
                  + " Found:\n" + _existingLocations);
        }
        // Expected layout for employees: sixteen columns and the unique index on selected.
        final HashMap<String, TableInfo.Column> _columnsEmployees = new HashMap<String, TableInfo.Column>(16);
        _columnsEmployees.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsEmployees.put("email", new TableInfo.Column("email", "TEXT", true, 0));
        _columnsEmployees.put("phone", new TableInfo.Column("phone", "TEXT", true, 0));
        _columnsEmployees.put("position", new TableInfo.Column("position", "TEXT", true, 0));
        _columnsEmployees.put("address", new TableInfo.Column("address", "TEXT", true, 0));
        _columnsEmployees.put("city", new TableInfo.Column("city", "TEXT", true, 0));
        _columnsEmployees.put("state", new TableInfo.Column("state", "TEXT", true, 0));
        _columnsEmployees.put("country", new TableInfo.Column("country", "TEXT", true, 0));
        _columnsEmployees.put("pin", new TableInfo.Column("pin", "TEXT", true, 0));
        _columnsEmployees.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0));
        _columnsEmployees.put("last_name", new TableInfo.Column("last_name", "TEXT", true, 0));
        _columnsEmployees.put("selected", new TableInfo.Column("selected", "INTEGER", false, 0));
        _columnsEmployees.put("cart_permission", new TableInfo.Column("cart_permission", "TEXT", true, 0));
        _columnsEmployees.put("allow_tables", new TableInfo.Column("allow_tables", "TEXT", true, 0));
        _columnsEmployees.put("drawer_id", new TableInfo.Column("drawer_id", "INTEGER", false, 0));
        _columnsEmployees.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmployees = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmployees = new HashSet<TableInfo.Index>(1);
        _indicesEmployees.add(new TableInfo.Index("index_employees_selected", true, Arrays.asList("selected")));
        final TableInfo _infoEmployees = new TableInfo("employees", _columnsEmployees, _foreignKeysEmployees, _indicesEmployees);
        final TableInfo _existingEmployees = TableInfo.read(db, "employees");
        if (!_infoEmployees.equals(_existingEmployees)) {
          throw new IllegalStateException("Migration didn't properly handle employees(com.evvitor.kitchendisplay.db.entity.Employee).\n"
                  + " Expected:\n" + _infoEmployees + "\n"
                  + " Found:\n" + _existingEmployees);
        }
        // Expected layout for devices: twenty-nine columns, every selected_* column nullable.
        final HashMap<String, TableInfo.Column> _columnsDevices = new HashMap<String, TableInfo.Column>(29);
        _columnsDevices.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 0));
        _columnsDevices.put("device_name", new TableInfo.Column("device_name", "TEXT", true, 0));
        _columnsDevices.put("device_type", new TableInfo.Column("device_type", "TEXT", true, 0));
        _columnsDevices.put("device_model", new TableInfo.Column("device_model", "TEXT", true, 0));
        _columnsDevices.put("key", new TableInfo.Column("key", "TEXT", true, 0));
        _columnsDevices.put("ip_address", new TableInfo.Column("ip_address", "TEXT", true, 0));
        _columnsDevices.put("int_addr", new TableInfo.Column("int_addr", "TEXT", true, 0));
        _columnsDevices.put("connection_id", new TableInfo.Column("connection_id", "TEXT", true, 0));
        _columnsDevices.put("proxy_id", new TableInfo.Column("proxy_id", "TEXT", true, 0));
        _columnsDevices.put("company_id", new TableInfo.Column("company_id", "INTEGER", true, 0));
        _columnsDevices.put("location_id", new TableInfo.Column("location_id", "INTEGER", true, 0));
        _columnsDevices.put("custom_print", new TableInfo.Column("custom_print", "TEXT", true, 0));
        _columnsDevices.put("selected_payment", new TableInfo.Column("selected_payment", "INTEGER", false, 0));
        _columnsDevices.put("selected_print", new TableInfo.Column("selected_print", "INTEGER", false, 0));
        _columnsDevices.put("selected_print2", new TableInfo.Column("selected_print2", "INTEGER", false, 0));
        _columnsDevices.put("selected_print3", new TableInfo.Column("selected_print3", "INTEGER", false, 0));
        _columnsDevices.put("selected_print4", new TableInfo.Column("selected_print4", "INTEGER", false, 0));
        _columnsDevices.put("selected_print5", new TableInfo.Column("selected_print5", "INTEGER", false, 0));
        _columnsDevices.put("selected_print6", new TableInfo.Column("selected_print6", "INTEGER", false, 0));
        _columnsDevices.put("selected_print7", new TableInfo.Column("selected_print7", "INTEGER", false, 0));
        _columnsDevices.put("selected_label", new TableInfo.Column("selected_label", "INTEGER", false, 0));
        _columnsDevices.put("selected_drawer", new TableInfo.Column("selected_drawer", "INTEGER", false, 0));
        _columnsDevices.put("selected_frontfacing", new TableInfo.Column("selected_frontfacing", "INTEGER", false, 0));
        _columnsDevices.put("selected_kds", new TableInfo.Column("selected_kds", "INTEGER", false, 0));
        _columnsDevices.put("selected_kds2", new TableInfo.Column("selected_kds2", "INTEGER", false, 0));
        _columnsDevices.put("selected_kds3", new TableInfo.Column("selected_kds3", "INTEGER", false, 0));
        _columnsDevices.put("selected_kds4", new TableInfo.Column("selected_kds4", "INTEGER", false, 0));
        _columnsDevices.put("additional", new TableInfo.Column("additional", "TEXT", true, 0));
        _columnsDevices.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevices = new HashSet<TableInfo.ForeignKey>(0);
        // All fifteen unique indexes must be present. A migration that drops or renames any one of
        // them fails this check.
        final HashSet<TableInfo.Index> _indicesDevices = new HashSet<TableInfo.Index>(15);
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_payment", true, Arrays.asList("selected_payment")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_print", true, Arrays.asList("selected_print")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_print2", true, Arrays.asList("selected_print2")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_print3", true, Arrays.asList("selected_print3")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_print4", true, Arrays.asList("selected_print4")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_print5", true, Arrays.asList("selected_print5")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_print6", true, Arrays.asList("selected_print6")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_print7", true, Arrays.asList("selected_print7")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_label", true, Arrays.asList("selected_label")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_drawer", true, Arrays.asList("selected_drawer")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_frontfacing", true, Arrays.asList("selected_frontfacing")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_kds", true, Arrays.asList("selected_kds")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_kds2", true, Arrays.asList("selected_kds2")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_kds3", true, Arrays.asList("selected_kds3")));
        _indicesDevices.add(new TableInfo.Index("index_devices_selected_kds4", true, Arrays.asList("selected_kds4")));
        final TableInfo _infoDevices = new TableInfo("devices", _columnsDevices, _foreignKeysDevices, _indicesDevices);
        final TableInfo _existingDevices = TableInfo.read(db, "devices");
        if (!_infoDevices.equals(_existingDevices)) {
          throw new IllegalStateException("Migration didn't properly handle devices(com.evvitor.kitchendisplay.db.entity.Device).\n"
                  + " Expected:\n" + _infoDevices + "\n"
                  + " Found:\n" + _existingDevices);
        }
        // Expected layout for settings: three columns and no indexes.
        final HashMap<String, TableInfo.Column> _columnsSettings = new HashMap<String, TableInfo.Column>(3);
        _columnsSettings.put("value", new TableInfo.Column("value", "TEXT", true, 0));
        _columnsSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        // code carries primary-key position 1 and id carries 0, matching PRIMARY KEY(`code`) in
        // the CREATE statement.
        _columnsSettings.put("code", new TableInfo.Column("code", "TEXT", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSettings = new TableInfo("settings", _columnsSettings, _foreignKeysSettings, _indicesSettings);
        final TableInfo _existingSettings = TableInfo.read(db, "settings");
        if (!_infoSettings.equals(_existingSettings)) {
          throw new IllegalStateException("Migration didn't properly handle settings(com.evvitor.kitchendisplay.db.entity.Setting).\n"
                  + " Expected:\n" + _infoSettings + "\n"
                  + " Found:\n" + _existingSettings);
        }
        // Expected layout for categories: eight columns, where sort_order and parent_id are the
        // only nullable ones.
        final HashMap<String, TableInfo.Column> _columnsCategories = new HashMap<String, TableInfo.Column>(8);
        _columnsCategories.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsCategories.put("description", new TableInfo.Column("description", "TEXT", true, 0));
        _columnsCategories.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", false, 0));
        _columnsCategories.put("parent_id", new TableInfo.Column("parent_id", "INTEGER", false, 0));
        _columnsCategories.put("picture", new TableInfo.Column("picture", "TEXT", true, 0));
        _columnsCategories.put("printer_ids", new TableInfo.Column("printer_ids", "TEXT", true, 0));
        _columnsCategories.put("status", new TableInfo.Column("status", "TEXT", true, 0));
        _columnsCategories.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCategories = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCategories = new TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories);
        final TableInfo _existingCategories = TableInfo.read(db, "categories");
        if (!_infoCategories.equals(_existingCategories)) {
          throw new IllegalStateException("Migration didn't properly handle categories(com.evvitor.kitchendisplay.db.entity.Category).\n"
                  + " Expected:\n" + _infoCategories + "\n"
                  + " Found:\n" + _existingCategories);
        }
        // Expected layout for status rows: four columns and the unique index on guid.
        final HashMap<String, TableInfo.Column> _columnsOrderlineStatus = new HashMap<String, TableInfo.Column>(4);
        _columnsOrderlineStatus.put("guid", new TableInfo.Column("guid", "TEXT", true, 0));
        _columnsOrderlineStatus.put("status", new TableInfo.Column("status", "TEXT", true, 0));
        _columnsOrderlineStatus.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0));
        _columnsOrderlineStatus.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderlineStatus = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderlineStatus = new HashSet<TableInfo.Index>(1);
        _indicesOrderlineStatus.add(new TableInfo.Index("index_orderline_status_guid", true, Arrays.asList("guid")));
        final TableInfo _infoOrderlineStatus = new TableInfo("orderline_status", _columnsOrderlineStatus, _foreignKeysOrderlineStatus, _indicesOrderlineStatus);
        final TableInfo _existingOrderlineStatus = TableInfo.read(db, "orderline_status");
        if (!_infoOrderlineStatus.equals(_existingOrderlineStatus)) {
          throw new IllegalStateException("Migration didn't properly handle orderline_status(com.evvitor.kitchendisplay.db.entity.OrderlinePrepStatus).\n"
                  + " Expected:\n" + _infoOrderlineStatus + "\n"
                  + " Found:\n" + _existingOrderlineStatus);
        }
      }
    }, "2b4232d9266f8a0daced529bf4499361", "440d321cf0c04f612c72c5f53fc33742");
    // Builds the helper configuration from the caller's context and database name, attaching the
    // callback above so SQLite's create, open and migrate events reach the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory from the configuration creates the helper. The database file itself is opened
    // later, when a readable or writable database is first requested.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Builds the tracker that tells observers when a listed table changes. It has no shadow tables
  // and no views, so the maps are empty and only the ten named tables are watched.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The names must match the table names in createAllTables. A table left out of this list would
    // never notify observers about writes to it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "orderlines","orderlinemodifiers","orders","orderpayments","locations","employees","devices","settings","categories","orderline_status");
  }

  // Deletes every row from every table, then checkpoints and compacts the file. Foreign key checks
  // are relaxed while the deletes run, so the order of the DELETE statements does not matter.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database was built to allow main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // From Lollipop on, the platform SQLite supports deferred foreign key checks inside a
    // transaction. Older versions instead switch enforcement off around the transaction.
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      // foreign_keys cannot be changed inside a transaction, because SQLite ignores it there. On
      // older versions it is therefore turned off before the transaction begins.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      // Runs all ten deletes as one unit. If any statement throws, endTransaction rolls the wipe
      // back.
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Postpones foreign key checks until commit. By then every child and parent table is
        // empty, so no violation is reported. SQLite resets this setting at the end of the
        // transaction.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Deleting orderlines before orders is allowed only because of the relaxed checks above. The
      // cascade also empties orderlinemodifiers before its own DELETE runs.
      _db.execSQL("DELETE FROM `orderlines`");
      _db.execSQL("DELETE FROM `orderlinemodifiers`");
      _db.execSQL("DELETE FROM `orders`");
      _db.execSQL("DELETE FROM `orderpayments`");
      _db.execSQL("DELETE FROM `locations`");
      _db.execSQL("DELETE FROM `employees`");
      _db.execSQL("DELETE FROM `devices`");
      _db.execSQL("DELETE FROM `settings`");
      _db.execSQL("DELETE FROM `categories`");
      _db.execSQL("DELETE FROM `orderline_status`");
      // Marks the transaction as successful. Without this line, endTransaction would roll back
      // every delete.
      super.setTransactionSuccessful();
    } finally {
      // Commits if the transaction was marked successful, and rolls back otherwise. It runs even
      // when a DELETE throws.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Restores foreign key enforcement on older versions, now that the transaction has ended.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Forces a full write-ahead-log checkpoint so the deletions reach the main file. The
      // returned cursor is closed at once, because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the connection is still
      // inside an outer one. When it does run, it shrinks the file to reclaim the space freed by
      // the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Lazily creates the DAO with double-checked locking. The unsynchronized read handles the common
  // case after creation, and the null check is repeated under the lock so two racing threads end
  // up with the same instance. Every DAO getter below uses this pattern.
  @Override
  public OrderlineModifierDao orderlineModifierDao() {
    if (_orderlineModifierDao != null) {
      return _orderlineModifierDao;
    } else {
      synchronized(this) {
        // A second check is needed because another thread may have created the DAO while this one
        // waited for the lock.
        if(_orderlineModifierDao == null) {
          _orderlineModifierDao = new OrderlineModifierDao_Impl(this);
        }
        return _orderlineModifierDao;
      }
    }
  }

  // Same lazy, once-per-instance creation for the order line DAO.
  @Override
  public OrderlineDao orderlineDao() {
    if (_orderlineDao != null) {
      return _orderlineDao;
    } else {
      synchronized(this) {
        if(_orderlineDao == null) {
          _orderlineDao = new OrderlineDao_Impl(this);
        }
        return _orderlineDao;
      }
    }
  }

  // Same lazy, once-per-instance creation for the order DAO.
  @Override
  public OrderDao orderDao() {
    if (_orderDao != null) {
      return _orderDao;
    } else {
      synchronized(this) {
        if(_orderDao == null) {
          _orderDao = new OrderDao_Impl(this);
        }
        return _orderDao;
      }
    }
  }

  // Same lazy, once-per-instance creation for the settings DAO.
  @Override
  public SettingDao settingDao() {
    if (_settingDao != null) {
      return _settingDao;
    } else {
      synchronized(this) {
        if(_settingDao == null) {
          _settingDao = new SettingDao_Impl(this);
        }
        return _settingDao;
      }
    }
  }

  // Same lazy, once-per-instance creation for the device DAO.
  @Override
  public DeviceDao deviceDao() {
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDao_Impl(this);
        }
        return _deviceDao;
      }
    }
  }

  // Same lazy, once-per-instance creation for the employee DAO.
  @Override
  public EmployeeDao employeeDao() {
    if (_employeeDao != null) {
      return _employeeDao;
    } else {
      synchronized(this) {
        if(_employeeDao == null) {
          _employeeDao = new EmployeeDao_Impl(this);
        }
        return _employeeDao;
      }
    }
  }

  // Same lazy, once-per-instance creation for the location DAO.
  @Override
  public LocationDao locationDao() {
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  // Same lazy, once-per-instance creation for the category DAO.
  @Override
  public CategoryDao categoryDao() {
    if (_categoryDao != null) {
      return _categoryDao;
    } else {
      synchronized(this) {
        if(_categoryDao == null) {
          _categoryDao = new CategoryDao_Impl(this);
        }
        return _categoryDao;
      }
    }
  }

  // Same lazy, once-per-instance creation for the line status DAO. All DAO getters lock on this
  // database object, so while one getter builds its DAO, the others briefly wait.
  @Override
  public OrderlinePrepStatusDao orderlinePrepStatusDao() {
    if (_orderlinePrepStatusDao != null) {
      return _orderlinePrepStatusDao;
    } else {
      synchronized(this) {
        if(_orderlinePrepStatusDao == null) {
          _orderlinePrepStatusDao = new OrderlinePrepStatusDao_Impl(this);
        }
        return _orderlinePrepStatusDao;
      }
    }
  }
}
