/*
 * Builds the app's SQLite database on top of the Room runtime. createOpenHelper supplies a
 * delegate that creates, drops, opens and validates the product and eq_config tables at schema
 * version 3, and createInvalidationTracker registers both tables for change notification. Room
 * calls createAllTables on a fresh file and runs migrations on an older one, then checks the
 * result with onValidateSchema and the stored identity hash before onOpen publishes the database.
 * The two DAO accessors lazily build one DAO each per database instance. clearAllTables empties
 * both tables in one transaction and then compacts the file.
 */
package com.cynevan.musicbox.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AppDatabase 的实现，写法与 Room 2.6.1 生成的代码相同（与 ProductDao_Impl 一样手工保存）。
 * 版本 3，两张表：product 与 eq_config。product.scheme_no 的定义与 AppManager 中 MIGRATION_2_3
 * 添加的列一致（TEXT NOT NULL DEFAULT ''），迁移后的表才能通过 onValidateSchema。
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Passed to RoomOpenHelper twice, as the expected hash and as the legacy hash, and stored by
  // createAllTables; because both sides use this one constant they always agree.
  private static final String IDENTITY_HASH = "235e956ff9bb1da886993973077d6152";

  // Volatile so that the unlocked fast path in eqConfigDao sees a fully constructed DAO published
  // by another thread.
  private volatile EqConfigDao _eqConfigDao;

  // Same lazy, double-checked pattern as _eqConfigDao, used by productDao.
  private volatile ProductDao _productDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Delegate version 3 is the schema version; RoomOpenHelper compares it with the file's user
    // version to decide between creating, migrating or just opening.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Column types, nullability and the scheme_no default here must match the TableInfo built
        // in onValidateSchema; otherwise a freshly created database would fail its own validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `product` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `productId` INTEGER NOT NULL, `vendorId` INTEGER NOT NULL, `serialNum` TEXT, `productModel` TEXT, `productModelEn` TEXT, `title` TEXT, `titleEn` TEXT, `productBrand` TEXT, `productBrandEn` TEXT, `manufactureName` TEXT, `manufactureNameEn` TEXT, `url` TEXT, `baseUrl` TEXT, `cdnUrl` TEXT, `images` TEXT, `description` TEXT, `descriptionEn` TEXT, `createTime` TEXT, `updateTime` TEXT, `syncTime` INTEGER NOT NULL, `deleteTime` TEXT, `scheme_no` TEXT NOT NULL DEFAULT '')");
        // selected and the other INTEGER columns hold plain numbers; selected holds 0 or 1,
        // matching how EqConfigDao_Impl writes and reads it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `eq_config` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userid` TEXT, `tag` INTEGER NOT NULL, `name` TEXT, `nameCn` TEXT, `nameEn` TEXT, `params` TEXT, `type` TEXT, `selected` INTEGER NOT NULL, `offset` INTEGER NOT NULL)");
        // Single-row bookkeeping table for the identity hash; the fixed id used below makes INSERT
        // OR REPLACE overwrite the same row on every create.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room 打开数据库时比对这里写入的 identity hash，不一致则拒绝打开。
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[] {IDENTITY_HASH});
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Called for a destructive migration; callbacks are told only after both tables are gone,
        // and Room then calls createAllTables to rebuild them empty.
        db.execSQL("DROP TABLE IF EXISTS `product`");
        db.execSQL("DROP TABLE IF EXISTS `eq_config`");
        // Read into a local once so the loop works on a single snapshot of the callback list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Stores the opened handle in the base class and sets up the invalidation tracker on it
        // before user onOpen callbacks run, so those callbacks already see a working database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Drops Room's FTS sync triggers before a migration; no table here uses FTS, so normally
        // there are none to drop.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing to restore after migrating, because onPreMigrate removed nothing this schema
      // relies on.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Expected product schema. Each Column gives the name, SQL type, NOT NULL flag,
        // primary-key position (1 for id, 0 for the rest) and the default value text.
        final HashMap<String, TableInfo.Column> _columnsProduct = new HashMap<String, TableInfo.Column>(23);
        _columnsProduct.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("productId", new TableInfo.Column("productId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("vendorId", new TableInfo.Column("vendorId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("serialNum", new TableInfo.Column("serialNum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("productModel", new TableInfo.Column("productModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("productModelEn", new TableInfo.Column("productModelEn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("titleEn", new TableInfo.Column("titleEn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("productBrand", new TableInfo.Column("productBrand", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("productBrandEn", new TableInfo.Column("productBrandEn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("manufactureName", new TableInfo.Column("manufactureName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("manufactureNameEn", new TableInfo.Column("manufactureNameEn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("baseUrl", new TableInfo.Column("baseUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("cdnUrl", new TableInfo.Column("cdnUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("images", new TableInfo.Column("images", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("descriptionEn", new TableInfo.Column("descriptionEn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("updateTime", new TableInfo.Column("updateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("syncTime", new TableInfo.Column("syncTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduct.put("deleteTime", new TableInfo.Column("deleteTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The only column with a default; the expected value is the SQL text of two single quotes,
        // exactly as written in the CREATE TABLE above.
        _columnsProduct.put("scheme_no", new TableInfo.Column("scheme_no", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProduct = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProduct = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProduct = new TableInfo("product", _columnsProduct, _foreignKeysProduct, _indicesProduct);
        // TableInfo.read builds the same description from the actual file, and equals compares its
        // columns, foreign keys and indices.
        final TableInfo _existingProduct = TableInfo.read(db, "product");
        // Validation stops at the first table that differs and returns both descriptions, so the
        // error shows what changed; Room then refuses to open the database.
        if (!_infoProduct.equals(_existingProduct)) {
          return new RoomOpenHelper.ValidationResult(false, "product(com.cynevan.musicbox.data.Product).\n"
                  + " Expected:\n" + _infoProduct + "\n"
                  + " Found:\n" + _existingProduct);
        }
        // eq_config is checked only after product has passed; it has ten columns, none with a
        // default.
        final HashMap<String, TableInfo.Column> _columnsEqConfig = new HashMap<String, TableInfo.Column>(10);
        _columnsEqConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqConfig.put("userid", new TableInfo.Column("userid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqConfig.put("tag", new TableInfo.Column("tag", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqConfig.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqConfig.put("nameCn", new TableInfo.Column("nameCn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqConfig.put("nameEn", new TableInfo.Column("nameEn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqConfig.put("params", new TableInfo.Column("params", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqConfig.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqConfig.put("selected", new TableInfo.Column("selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqConfig.put("offset", new TableInfo.Column("offset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEqConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEqConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEqConfig = new TableInfo("eq_config", _columnsEqConfig, _foreignKeysEqConfig, _indicesEqConfig);
        final TableInfo _existingEqConfig = TableInfo.read(db, "eq_config");
        if (!_infoEqConfig.equals(_existingEqConfig)) {
          return new RoomOpenHelper.ValidationResult(false, "eq_config(com.cynevan.musicbox.data.EqConfig).\n"
                  + " Expected:\n" + _infoEqConfig + "\n"
                  + " Found:\n" + _existingEqConfig);
        }
        // Both tables matched their expected definitions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // Wraps the callback in an open-helper configuration that uses the database name and helper
    // factory from the builder's config.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the tables whose writes notify observers; the maps are empty because there are no
    // views or FTS shadow tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "product", "eq_config");
  }

  @Override
  public void clearAllTables() {
    // Deleting every row is blocking work, so calling this on the main thread throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Both deletes share one transaction, so either both tables are emptied or, on failure,
      // neither is.
      _db.execSQL("DELETE FROM `product`");
      _db.execSQL("DELETE FROM `eq_config`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether or not it committed. The checkpoint flushes
      // write-ahead log pages, and VACUUM, which SQLite allows only outside a transaction, shrinks
      // the file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation declares;
    // EqConfigDao_Impl declares none.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EqConfigDao.class, EqConfigDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProductDao.class, ProductDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because this database declares no auto-migrations, so upgrades use only migrations
    // registered on the builder or a destructive fallback.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public EqConfigDao eqConfigDao() {
    // Double-checked lazy creation: the volatile read skips locking once the DAO exists, and the
    // second check inside the lock stops two threads from each building an instance.
    if (_eqConfigDao != null) {
      return _eqConfigDao;
    } else {
      synchronized (this) {
        if (_eqConfigDao == null) {
          _eqConfigDao = new EqConfigDao_Impl(this);
        }
        return _eqConfigDao;
      }
    }
  }

  @Override
  public ProductDao productDao() {
    // Same lazy pattern as eqConfigDao, guarded by the same monitor.
    if (_productDao != null) {
      return _productDao;
    } else {
      synchronized (this) {
        if (_productDao == null) {
          _productDao = new ProductDao_Impl(this);
        }
        return _productDao;
      }
    }
  }
}
