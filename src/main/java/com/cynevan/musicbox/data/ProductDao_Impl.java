/*
 * Implements ProductDao for the `product` table on a RoomDatabase: it inserts, updates and deletes
 * Product rows and reads them back as Product objects. The constructor builds statement adapters
 * and shared statements once, all tied to the same database. Each write method first asserts it is
 * not inside a suspending transaction, then begins a transaction, runs its statement, marks
 * success and ends the transaction in a finally block, so an exception rolls the work back. Each
 * read method acquires a RoomSQLiteQuery, runs it with DBUtil.query, copies each cursor row field
 * by field into a new Product, and closes the cursor and releases the query in a finally block.
 * The column order in the bind methods and in the positional reads must match the column lists in
 * the SQL text exactly.
 */
package com.cynevan.musicbox.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProductDao_Impl implements ProductDao {
  // Database that owns every adapter and statement below; all transactions in this class are
  // opened and ended on it.
  private final RoomDatabase __db;

  // Writes a whole Product row with INSERT OR ABORT, so a constraint conflict aborts the statement
  // and throws instead of replacing or skipping the row.
  private final EntityInsertionAdapter<Product> __insertionAdapterOfProduct;

  // Deletes a row by matching only the entity's id; the other fields of the Product passed in are
  // ignored.
  private final EntityDeletionOrUpdateAdapter<Product> __deletionAdapterOfProduct;

  // Rewrites every column of the row whose id equals the entity's id; used by update.
  private final EntityDeletionOrUpdateAdapter<Product> __updateAdapterOfProduct;

  // Reusable statement with no parameters; it must be acquired before use and released afterwards
  // so later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Reusable statement with one id parameter, bound anew on each deleteById call between acquire
  // and release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Builds every adapter and statement once against the given database, so the DAO methods only
  // bind values and execute.
  public ProductDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProduct = new EntityInsertionAdapter<Product>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL, so a new Product whose id is still 0 is
        // inserted with a NULL id rather than 0 (id 0 gives NULL, id 7 gives 7); what SQLite then
        // stores depends on the table's id column.
        return "INSERT OR ABORT INTO `product` (`id`,`productId`,`vendorId`,`serialNum`,`productModel`,`productModelEn`,`title`,`titleEn`,`productBrand`,`productBrandEn`,`manufactureName`,`manufactureNameEn`,`url`,`baseUrl`,`cdnUrl`,`images`,`description`,`descriptionEn`,`createTime`,`updateTime`,`syncTime`,`deleteTime`,`scheme_no`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement stmt, Product value) {
      // Placeholders 1 to 23 follow the column list in createQuery; id, productId, vendorId and
      // syncTime are bound as longs with no null check, and every other field is a string bound as
      // SQL NULL when it is null.
      stmt.bindLong(1, value.id);
      stmt.bindLong(2, value.productId);
      stmt.bindLong(3, value.vendorId);
      if (value.serialNum == null) {
        stmt.bindNull(4);
      } else {
        stmt.bindString(4, value.serialNum);
      }
      if (value.productModel == null) {
        stmt.bindNull(5);
      } else {
        stmt.bindString(5, value.productModel);
      }
      if (value.productModelEn == null) {
        stmt.bindNull(6);
      } else {
        stmt.bindString(6, value.productModelEn);
      }
      if (value.title == null) {
        stmt.bindNull(7);
      } else {
        stmt.bindString(7, value.title);
      }
      if (value.titleEn == null) {
        stmt.bindNull(8);
      } else {
        stmt.bindString(8, value.titleEn);
      }
      if (value.productBrand == null) {
        stmt.bindNull(9);
      } else {
        stmt.bindString(9, value.productBrand);
      }
      if (value.productBrandEn == null) {
        stmt.bindNull(10);
      } else {
        stmt.bindString(10, value.productBrandEn);
      }
      if (value.manufactureName == null) {
        stmt.bindNull(11);
      } else {
        stmt.bindString(11, value.manufactureName);
      }
      if (value.manufactureNameEn == null) {
        stmt.bindNull(12);
      } else {
        stmt.bindString(12, value.manufactureNameEn);
      }
      if (value.url == null) {
        stmt.bindNull(13);
      } else {
        stmt.bindString(13, value.url);
      }
      if (value.baseUrl == null) {
        stmt.bindNull(14);
      } else {
        stmt.bindString(14, value.baseUrl);
      }
      if (value.cdnUrl == null) {
        stmt.bindNull(15);
      } else {
        stmt.bindString(15, value.cdnUrl);
      }
      if (value.images == null) {
        stmt.bindNull(16);
      } else {
        stmt.bindString(16, value.images);
      }
      if (value.description == null) {
        stmt.bindNull(17);
      } else {
        stmt.bindString(17, value.description);
      }
      if (value.descriptionEn == null) {
        stmt.bindNull(18);
      } else {
        stmt.bindString(18, value.descriptionEn);
      }
      if (value.createTime == null) {
        stmt.bindNull(19);
      } else {
        stmt.bindString(19, value.createTime);
      }
      if (value.updateTime == null) {
        stmt.bindNull(20);
      } else {
        stmt.bindString(20, value.updateTime);
      }
      // syncTime goes to position 21 as a long, so it is never stored as NULL through this path.
      stmt.bindLong(21, value.syncTime);
      if (value.deleteTime == null) {
        stmt.bindNull(22);
      } else {
        stmt.bindString(22, value.deleteTime);
      }
      if (value.schemeNo == null) {
        stmt.bindNull(23);
      } else {
        stmt.bindString(23, value.schemeNo);
      }
    }
  };
  this.__deletionAdapterOfProduct = new EntityDeletionOrUpdateAdapter<Product>(__db) {
      @Override
      public String createQuery() {
        // handle returns the number of rows this removes, which is 0 when no row has the entity's
        // id.
        return "DELETE FROM `product` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Product value) {
        stmt.bindLong(1, value.id);
      }
    };
  this.__updateAdapterOfProduct = new EntityDeletionOrUpdateAdapter<Product>(__db) {
      @Override
      public String createQuery() {
        // The SET list puts id into the row again and the WHERE clause matches on id, so this path
        // never moves a row to a new id; a Product whose id has no row updates nothing and inserts
        // nothing.
        return "UPDATE OR ABORT `product` SET `id` = ?,`productId` = ?,`vendorId` = ?,`serialNum` = ?,`productModel` = ?,`productModelEn` = ?,`title` = ?,`titleEn` = ?,`productBrand` = ?,`productBrandEn` = ?,`manufactureName` = ?,`manufactureNameEn` = ?,`url` = ?,`baseUrl` = ?,`cdnUrl` = ?,`images` = ?,`description` = ?,`descriptionEn` = ?,`createTime` = ?,`updateTime` = ?,`syncTime` = ?,`deleteTime` = ?,`scheme_no` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Product value) {
        // Positions 1 to 23 use the same order as the insert bind; the extra position 24 holds the
        // WHERE key.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.productId);
        stmt.bindLong(3, value.vendorId);
        if (value.serialNum == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.serialNum);
        }
        if (value.productModel == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.productModel);
        }
        if (value.productModelEn == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.productModelEn);
        }
        if (value.title == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.title);
        }
        if (value.titleEn == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.titleEn);
        }
        if (value.productBrand == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.productBrand);
        }
        if (value.productBrandEn == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.productBrandEn);
        }
        if (value.manufactureName == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.manufactureName);
        }
        if (value.manufactureNameEn == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.manufactureNameEn);
        }
        if (value.url == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.url);
        }
        if (value.baseUrl == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.baseUrl);
        }
        if (value.cdnUrl == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.cdnUrl);
        }
        if (value.images == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.images);
        }
        if (value.description == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.description);
        }
        if (value.descriptionEn == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.descriptionEn);
        }
        if (value.createTime == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.createTime);
        }
        if (value.updateTime == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.updateTime);
        }
        stmt.bindLong(21, value.syncTime);
        if (value.deleteTime == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.deleteTime);
        }
        if (value.schemeNo == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.schemeNo);
        }
        // value.id is bound a second time for the WHERE clause, so the row found is the one
        // already carrying this id.
        stmt.bindLong(24, value.id);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so executing it empties the whole table.
        final String _query = "delete from product";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The single placeholder is filled by deleteById before each execution.
        final String _query = "delete from product where id=?";
        return _query;
      }
    };
  }

  // All products are inserted in one transaction: if any insert throws, setTransactionSuccessful
  // is skipped and endTransaction rolls back the ones before it. With no arguments the transaction
  // commits with nothing written.
  @Override
  public void insertAll(final Product... products) {
    // Fails fast when called from a context that holds a suspending transaction, where this
    // blocking transaction is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfProduct.insert(products);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the rows removed for this product's id, for example 0 when the row was already gone;
  // the count is taken inside the transaction and returned only after it has ended.
  @Override
  public int delete(final Product product) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfProduct.handle(product);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
    return _total;
  }

  // handleMultiple runs the update once per product and adds the affected rows, so three products
  // of which only two ids exist return 2. The return inside try still runs the finally block, so
  // the transaction ends before the value reaches the caller.
  @Override
  public int update(final Product... products) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfProduct.handleMultiple(products);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Removes every row in one transaction; the count from executeUpdateDelete is discarded, so
  // callers cannot tell how many rows went.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction opens and is released in finally
    // after endTransaction, so it is returned even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Removes the row with this id if one exists; a missing id deletes nothing and raises no error.
  // The int is widened to a long for binding.
  @Override
  public void deleteById(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally returns the shared statement for the next call, even when the delete
      // throws.
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // Returns every row ordered by id ascending; an empty table yields an empty list, never null.
  @Override
  public List<Product> getAll() {
    // Each column is aliased in a fixed order, so the loop below reads by position: 0 is id, 20 is
    // syncTime and 22 is scheme_no. Adding or reordering columns here means changing every index
    // in the loop.
    final String _sql = "SELECT `product`.`id` AS `id`, `product`.`productId` AS `productId`, `product`.`vendorId` AS `vendorId`, `product`.`serialNum` AS `serialNum`, `product`.`productModel` AS `productModel`, `product`.`productModelEn` AS `productModelEn`, `product`.`title` AS `title`, `product`.`titleEn` AS `titleEn`, `product`.`productBrand` AS `productBrand`, `product`.`productBrandEn` AS `productBrandEn`, `product`.`manufactureName` AS `manufactureName`, `product`.`manufactureNameEn` AS `manufactureNameEn`, `product`.`url` AS `url`, `product`.`baseUrl` AS `baseUrl`, `product`.`cdnUrl` AS `cdnUrl`, `product`.`images` AS `images`, `product`.`description` AS `description`, `product`.`descriptionEn` AS `descriptionEn`, `product`.`createTime` AS `createTime`, `product`.`updateTime` AS `updateTime`, `product`.`syncTime` AS `syncTime`, `product`.`deleteTime` AS `deleteTime`, `product`.`scheme_no` AS `scheme_no` FROM product order by id asc";
    // 0 declares that this query has no bind arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly rather than copied first; it stays open until the finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Presized to the row count so the list does not grow while rows are added.
      final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Product _item;
        _item = new Product();
        _item.id = _cursor.getInt(0);
        _item.productId = _cursor.getInt(1);
        _item.vendorId = _cursor.getInt(2);
        if (_cursor.isNull(3)) {
          _item.serialNum = null;
        } else {
          _item.serialNum = _cursor.getString(3);
        }
        if (_cursor.isNull(4)) {
          _item.productModel = null;
        } else {
          _item.productModel = _cursor.getString(4);
        }
        if (_cursor.isNull(5)) {
          _item.productModelEn = null;
        } else {
          _item.productModelEn = _cursor.getString(5);
        }
        if (_cursor.isNull(6)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(6);
        }
        if (_cursor.isNull(7)) {
          _item.titleEn = null;
        } else {
          _item.titleEn = _cursor.getString(7);
        }
        if (_cursor.isNull(8)) {
          _item.productBrand = null;
        } else {
          _item.productBrand = _cursor.getString(8);
        }
        if (_cursor.isNull(9)) {
          _item.productBrandEn = null;
        } else {
          _item.productBrandEn = _cursor.getString(9);
        }
        if (_cursor.isNull(10)) {
          _item.manufactureName = null;
        } else {
          _item.manufactureName = _cursor.getString(10);
        }
        if (_cursor.isNull(11)) {
          _item.manufactureNameEn = null;
        } else {
          _item.manufactureNameEn = _cursor.getString(11);
        }
        if (_cursor.isNull(12)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(12);
        }
        if (_cursor.isNull(13)) {
          _item.baseUrl = null;
        } else {
          _item.baseUrl = _cursor.getString(13);
        }
        if (_cursor.isNull(14)) {
          _item.cdnUrl = null;
        } else {
          _item.cdnUrl = _cursor.getString(14);
        }
        if (_cursor.isNull(15)) {
          _item.images = null;
        } else {
          _item.images = _cursor.getString(15);
        }
        if (_cursor.isNull(16)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(16);
        }
        if (_cursor.isNull(17)) {
          _item.descriptionEn = null;
        } else {
          _item.descriptionEn = _cursor.getString(17);
        }
        if (_cursor.isNull(18)) {
          _item.createTime = null;
        } else {
          _item.createTime = _cursor.getString(18);
        }
        if (_cursor.isNull(19)) {
          _item.updateTime = null;
        } else {
          _item.updateTime = _cursor.getString(19);
        }
        // syncTime is read with getLong and no null check, matching the insert and update binds,
        // which never write NULL there.
        _item.syncTime = _cursor.getLong(20);
        if (_cursor.isNull(21)) {
          _item.deleteTime = null;
        } else {
          _item.deleteTime = _cursor.getString(21);
        }
        if (_cursor.isNull(22)) {
          _item.schemeNo = null;
        } else {
          _item.schemeNo = _cursor.getString(22);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query is released back to Room even when mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the rows kept by the deleteTime filter, ordered by id ascending, with the same
  // positional mapping as getAll.
  @Override
  public List<Product> getAllValid() {
    // The filter compares deleteTime with the four-character text 'null', not with SQL NULL. A row
    // whose deleteTime holds that text is returned, while a row whose deleteTime is SQL NULL is
    // not, since a comparison with NULL is never true.
    final String _sql = "SELECT `product`.`id` AS `id`, `product`.`productId` AS `productId`, `product`.`vendorId` AS `vendorId`, `product`.`serialNum` AS `serialNum`, `product`.`productModel` AS `productModel`, `product`.`productModelEn` AS `productModelEn`, `product`.`title` AS `title`, `product`.`titleEn` AS `titleEn`, `product`.`productBrand` AS `productBrand`, `product`.`productBrandEn` AS `productBrandEn`, `product`.`manufactureName` AS `manufactureName`, `product`.`manufactureNameEn` AS `manufactureNameEn`, `product`.`url` AS `url`, `product`.`baseUrl` AS `baseUrl`, `product`.`cdnUrl` AS `cdnUrl`, `product`.`images` AS `images`, `product`.`description` AS `description`, `product`.`descriptionEn` AS `descriptionEn`, `product`.`createTime` AS `createTime`, `product`.`updateTime` AS `updateTime`, `product`.`syncTime` AS `syncTime`, `product`.`deleteTime` AS `deleteTime`, `product`.`scheme_no` AS `scheme_no` FROM product where deleteTime == 'null' order by id asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // An empty result yields an empty list, never null.
      final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Product _item;
        _item = new Product();
        _item.id = _cursor.getInt(0);
        _item.productId = _cursor.getInt(1);
        _item.vendorId = _cursor.getInt(2);
        if (_cursor.isNull(3)) {
          _item.serialNum = null;
        } else {
          _item.serialNum = _cursor.getString(3);
        }
        if (_cursor.isNull(4)) {
          _item.productModel = null;
        } else {
          _item.productModel = _cursor.getString(4);
        }
        if (_cursor.isNull(5)) {
          _item.productModelEn = null;
        } else {
          _item.productModelEn = _cursor.getString(5);
        }
        if (_cursor.isNull(6)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(6);
        }
        if (_cursor.isNull(7)) {
          _item.titleEn = null;
        } else {
          _item.titleEn = _cursor.getString(7);
        }
        if (_cursor.isNull(8)) {
          _item.productBrand = null;
        } else {
          _item.productBrand = _cursor.getString(8);
        }
        if (_cursor.isNull(9)) {
          _item.productBrandEn = null;
        } else {
          _item.productBrandEn = _cursor.getString(9);
        }
        if (_cursor.isNull(10)) {
          _item.manufactureName = null;
        } else {
          _item.manufactureName = _cursor.getString(10);
        }
        if (_cursor.isNull(11)) {
          _item.manufactureNameEn = null;
        } else {
          _item.manufactureNameEn = _cursor.getString(11);
        }
        if (_cursor.isNull(12)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(12);
        }
        if (_cursor.isNull(13)) {
          _item.baseUrl = null;
        } else {
          _item.baseUrl = _cursor.getString(13);
        }
        if (_cursor.isNull(14)) {
          _item.cdnUrl = null;
        } else {
          _item.cdnUrl = _cursor.getString(14);
        }
        if (_cursor.isNull(15)) {
          _item.images = null;
        } else {
          _item.images = _cursor.getString(15);
        }
        if (_cursor.isNull(16)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(16);
        }
        if (_cursor.isNull(17)) {
          _item.descriptionEn = null;
        } else {
          _item.descriptionEn = _cursor.getString(17);
        }
        if (_cursor.isNull(18)) {
          _item.createTime = null;
        } else {
          _item.createTime = _cursor.getString(18);
        }
        if (_cursor.isNull(19)) {
          _item.updateTime = null;
        } else {
          _item.updateTime = _cursor.getString(19);
        }
        _item.syncTime = _cursor.getLong(20);
        if (_cursor.isNull(21)) {
          _item.deleteTime = null;
        } else {
          _item.deleteTime = _cursor.getString(21);
        }
        if (_cursor.isNull(22)) {
          _item.schemeNo = null;
        } else {
          _item.schemeNo = _cursor.getString(22);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and releases the query even when mapping fails.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one product by the pair (vendorId, productId) and returns null when no row matches.
  @Override
  public Product getOne(final int vendorId, final int productId) {
    // SELECT * leaves the column order to the table, so indexes are looked up by name below
    // instead of being fixed. With limit 1 and no ORDER BY, which row comes back when several
    // match is not defined.
    final String _sql = "SELECT * FROM product where vendorId = ? and productId = ? limit 1";
    // 2 declares the two bind arguments that follow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Arguments are bound in placeholder order, vendorId first and productId second; swapping them
    // would search for the reversed pair.
    _statement.bindLong(_argIndex, vendorId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, productId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow fails at once if the table lacks a column the Product mapping needs,
      // rather than reading a wrong column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfVendorId = CursorUtil.getColumnIndexOrThrow(_cursor, "vendorId");
      final int _cursorIndexOfSerialNum = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNum");
      final int _cursorIndexOfProductModel = CursorUtil.getColumnIndexOrThrow(_cursor, "productModel");
      final int _cursorIndexOfProductModelEn = CursorUtil.getColumnIndexOrThrow(_cursor, "productModelEn");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfTitleEn = CursorUtil.getColumnIndexOrThrow(_cursor, "titleEn");
      final int _cursorIndexOfProductBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "productBrand");
      final int _cursorIndexOfProductBrandEn = CursorUtil.getColumnIndexOrThrow(_cursor, "productBrandEn");
      final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufactureName");
      final int _cursorIndexOfManufactureNameEn = CursorUtil.getColumnIndexOrThrow(_cursor, "manufactureNameEn");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfBaseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "baseUrl");
      final int _cursorIndexOfCdnUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "cdnUrl");
      final int _cursorIndexOfImages = CursorUtil.getColumnIndexOrThrow(_cursor, "images");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDescriptionEn = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionEn");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "syncTime");
      final int _cursorIndexOfDeleteTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deleteTime");
      final int _cursorIndexOfSchemeNo = CursorUtil.getColumnIndexOrThrow(_cursor, "scheme_no");
      final Product _result;
      // moveToFirst returns false for an empty result, which leads to the null branch.
      if (_cursor.moveToFirst()) {
        _result = new Product();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.productId = _cursor.getInt(_cursorIndexOfProductId);
        _result.vendorId = _cursor.getInt(_cursorIndexOfVendorId);
        if (_cursor.isNull(_cursorIndexOfSerialNum)) {
          _result.serialNum = null;
        } else {
          _result.serialNum = _cursor.getString(_cursorIndexOfSerialNum);
        }
        if (_cursor.isNull(_cursorIndexOfProductModel)) {
          _result.productModel = null;
        } else {
          _result.productModel = _cursor.getString(_cursorIndexOfProductModel);
        }
        if (_cursor.isNull(_cursorIndexOfProductModelEn)) {
          _result.productModelEn = null;
        } else {
          _result.productModelEn = _cursor.getString(_cursorIndexOfProductModelEn);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _result.title = null;
        } else {
          _result.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfTitleEn)) {
          _result.titleEn = null;
        } else {
          _result.titleEn = _cursor.getString(_cursorIndexOfTitleEn);
        }
        if (_cursor.isNull(_cursorIndexOfProductBrand)) {
          _result.productBrand = null;
        } else {
          _result.productBrand = _cursor.getString(_cursorIndexOfProductBrand);
        }
        if (_cursor.isNull(_cursorIndexOfProductBrandEn)) {
          _result.productBrandEn = null;
        } else {
          _result.productBrandEn = _cursor.getString(_cursorIndexOfProductBrandEn);
        }
        if (_cursor.isNull(_cursorIndexOfManufactureName)) {
          _result.manufactureName = null;
        } else {
          _result.manufactureName = _cursor.getString(_cursorIndexOfManufactureName);
        }
        if (_cursor.isNull(_cursorIndexOfManufactureNameEn)) {
          _result.manufactureNameEn = null;
        } else {
          _result.manufactureNameEn = _cursor.getString(_cursorIndexOfManufactureNameEn);
        }
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _result.url = null;
        } else {
          _result.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfBaseUrl)) {
          _result.baseUrl = null;
        } else {
          _result.baseUrl = _cursor.getString(_cursorIndexOfBaseUrl);
        }
        if (_cursor.isNull(_cursorIndexOfCdnUrl)) {
          _result.cdnUrl = null;
        } else {
          _result.cdnUrl = _cursor.getString(_cursorIndexOfCdnUrl);
        }
        if (_cursor.isNull(_cursorIndexOfImages)) {
          _result.images = null;
        } else {
          _result.images = _cursor.getString(_cursorIndexOfImages);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _result.description = null;
        } else {
          _result.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfDescriptionEn)) {
          _result.descriptionEn = null;
        } else {
          _result.descriptionEn = _cursor.getString(_cursorIndexOfDescriptionEn);
        }
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _result.createTime = null;
        } else {
          _result.createTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _result.updateTime = null;
        } else {
          _result.updateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        // syncTime is read as a long without a null check, the same as in the list queries.
        _result.syncTime = _cursor.getLong(_cursorIndexOfSyncTime);
        if (_cursor.isNull(_cursorIndexOfDeleteTime)) {
          _result.deleteTime = null;
        } else {
          _result.deleteTime = _cursor.getString(_cursorIndexOfDeleteTime);
        }
        if (_cursor.isNull(_cursorIndexOfSchemeNo)) {
          _result.schemeNo = null;
        } else {
          _result.schemeNo = _cursor.getString(_cursorIndexOfSchemeNo);
        }
      } else {
        // Callers get null rather than an exception when nothing matches, so they must check the
        // result before use.
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and releases the query on every path, including when no row was found.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because the mapping above uses only ints, longs and strings, so no type
  // converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
