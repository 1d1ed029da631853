/*
 * Implements EqConfigDao against the eq_config table. The constructor prepares insert, update and
 * delete-by-entity adapters plus six reusable statements; each write method binds its values and
 * runs its statement inside a transaction. Every read goes through queryList, which maps each
 * cursor row onto a new EqConfig. bindAll fixes the parameter order shared by insert and update,
 * and the normal and custom helpers pass the TYPE constants to the type-based query and delete.
 * Every read and write method blocks the calling thread.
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

/**
 * EqConfigDao 的实现，写法与 ProductDao_Impl 相同（Room 生成代码的形式）。
 * 所有取值都作为绑定参数传入，SQL 文本中不拼接任何值。
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EqConfigDao_Impl implements EqConfigDao {
  // 预设 EQ 与自定义 EQ 的 type 取值，与 AppManager 写入的值一致。
  private static final String TYPE_NORMAL = "normal";

  private static final String TYPE_CUSTOM = "custom";

  // Shared prefix; each read appends its own WHERE, ORDER BY or LIMIT.
  private static final String SELECT_ALL = "SELECT * FROM eq_config";

  private final RoomDatabase __db;

  // Adapters and shared statements compile their SQL on first acquire and reuse the compiled
  // statement after that, so each is created once per DAO and released after every use.
  private final EntityInsertionAdapter<EqConfig> __insertionAdapterOfEqConfig;

  // The delete and update adapters share a base type whose handle and handleMultiple return the
  // number of rows affected.
  private final EntityDeletionOrUpdateAdapter<EqConfig> __deletionAdapterOfEqConfig;

  private final EntityDeletionOrUpdateAdapter<EqConfig> __updateAdapterOfEqConfig;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByType;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByUserId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByUserIdAndTag;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfClearAllEQData;

  private final SharedSQLiteStatement __preparedStmtOfUpdateNameByUserIdAndTag;

  public EqConfigDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEqConfig = new EntityInsertionAdapter<EqConfig>(__db) {
      @Override
      public String createQuery() {
        // id 为 0 时按 NULL 写入，由数据库分配新 id。云端列表每次整表重写，同 id 的旧行被替换。
        return "INSERT OR REPLACE INTO `eq_config` (`id`,`userid`,`tag`,`name`,`nameCn`,`nameEn`,`params`,`type`,`selected`,`offset`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EqConfig value) {
        bindAll(stmt, value);
      }
    };
    this.__deletionAdapterOfEqConfig = new EntityDeletionOrUpdateAdapter<EqConfig>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `eq_config` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EqConfig value) {
        // Only the primary key is bound, so a delete removes at most the one row with that id; an
        // id of 0 matches nothing stored by this DAO's insert, which turns 0 into a new id.
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfEqConfig = new EntityDeletionOrUpdateAdapter<EqConfig>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means a constraint failure aborts the statement and throws, instead of being
        // ignored or replacing rows.
        return "UPDATE OR ABORT `eq_config` SET `id` = ?,`userid` = ?,`tag` = ?,`name` = ?,`nameCn` = ?,`nameEn` = ?,`params` = ?,`type` = ?,`selected` = ?,`offset` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EqConfig value) {
        bindAll(stmt, value);
        // 第 11 个参数是 WHERE 里的 id，与第 1 个相同，所以更新不会改动行的主键。
        stmt.bindLong(11, value.id);
      }
    };
    this.__preparedStmtOfDeleteByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM eq_config WHERE type = ?";
      }
    };
    this.__preparedStmtOfDeleteByUserId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM eq_config WHERE userid = ?";
      }
    };
    this.__preparedStmtOfDeleteByUserIdAndTag = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM eq_config WHERE userid = ? AND tag = ?";
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // 与 ProductDao_Impl.deleteById 一样按 id 匹配：AppManager.deleteCustomEQ 传入的是云端 EQ 的 id。
        return "DELETE FROM eq_config WHERE id = ?";
      }
    };
    this.__preparedStmtOfClearAllEQData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM eq_config";
      }
    };
    this.__preparedStmtOfUpdateNameByUserIdAndTag = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only the name column changes; nameCn and nameEn keep their values.
        return "UPDATE eq_config SET name = ? WHERE userid = ? AND tag = ?";
      }
    };
  }

  /**
   * 按列顺序绑定第 1 到第 10 个参数（id 到 offset），null 字符串写为 SQL NULL。
   */
  private static void bindAll(SupportSQLiteStatement stmt, EqConfig value) {
    // Indexes start at 1, as in SQLite. The same helper serves insert and update because both list
    // the ten columns in this order.
    stmt.bindLong(1, value.id);
    bindNullableString(stmt, 2, value.userid);
    stmt.bindLong(3, value.tag);
    bindNullableString(stmt, 4, value.name);
    bindNullableString(stmt, 5, value.nameCn);
    bindNullableString(stmt, 6, value.nameEn);
    bindNullableString(stmt, 7, value.params);
    bindNullableString(stmt, 8, value.type);
    // Booleans are stored as 1 or 0, matching how queryList reads them back with != 0.
    stmt.bindLong(9, value.selected ? 1 : 0);
    stmt.bindLong(10, value.offset);
  }

  // Needed because the framework statement rejects a null passed to bindString; bindNull writes
  // SQL NULL instead.
  private static void bindNullableString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insertAll(final EqConfig... configs) {
    // Room throws here if a suspending transaction is active and this thread is not inside it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows are written in one transaction. With INSERT OR REPLACE a row whose id already
      // exists is replaced instead of causing a conflict; for example, inserting id 5 twice leaves
      // one row holding the second values.
      __insertionAdapterOfEqConfig.insert(configs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final EqConfig config) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEqConfig.insert(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final EqConfig... configs) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple returns the number of rows changed, and a config whose id matches no row
      // adds 0; for example, two configs with one unknown id give 1.
      _total += __updateAdapterOfEqConfig.handleMultiple(configs);
      __db.setTransactionSuccessful();
      // Returned inside try, but finally still ends the transaction, which commits because
      // setTransactionSuccessful ran just before.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final EqConfig config) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // Adds 1 if the row existed and 0 otherwise.
      _total += __deletionAdapterOfEqConfig.handle(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
    return _total;
  }

  @Override
  public void clearNormalEQData() {
    // Deletes rows whose type equals TYPE_NORMAL, whatever their userid.
    clearEQDataByType(TYPE_NORMAL);
  }

  @Override
  public void clearCustomEQData() {
    clearEQDataByType(TYPE_CUSTOM);
  }

  @Override
  public void clearEQDataByType(final String type) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction starts and released in
    // finally, so it goes back for reuse even if execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByType.acquire();
    // A null type binds SQL NULL, and type = NULL matches no row, so nothing is deleted; a null
    // userId in the methods below behaves the same way.
    bindNullableString(_stmt, 1, type);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByType.release(_stmt);
    }
  }

  @Override
  public void clearEQData(final String userId) {
    // Alias that deletes every row for the user, of both types.
    deleteAllByUserId(userId);
  }

  @Override
  public void deleteAllByUserId(final String userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUserId.acquire();
    bindNullableString(_stmt, 1, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByUserId.release(_stmt);
    }
  }

  @Override
  public void deleteByUserIdAndTag(final String userId, final int tag) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUserIdAndTag.acquire();
    bindNullableString(_stmt, 1, userId);
    _stmt.bindLong(2, tag);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByUserIdAndTag.release(_stmt);
    }
  }

  @Override
  public void deleteById(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void clearAllEQData() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllEQData.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAllEQData.release(_stmt);
    }
  }

  @Override
  public void updateNameByUserIdAndTag(final String userId, final int tag, final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNameByUserIdAndTag.acquire();
    // Parameter order follows the SQL: name first, then the two WHERE values.
    bindNullableString(_stmt, 1, name);
    bindNullableString(_stmt, 2, userId);
    _stmt.bindLong(3, tag);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNameByUserIdAndTag.release(_stmt);
    }
  }

  @Override
  public List<EqConfig> getAll() {
    // Rows inserted with id 0 get increasing ids, so ordering by id returns them in insertion
    // order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(SELECT_ALL + " ORDER BY id ASC", 0);
    return queryList(_statement);
  }

  @Override
  public List<EqConfig> getAllByUserId(final String userId) {
    // The second argument to acquire is the number of placeholders in the SQL, here one.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(SELECT_ALL + " WHERE userid = ? ORDER BY id ASC", 1);
    bindNullableArg(_statement, 1, userId);
    return queryList(_statement);
  }

  @Override
  public List<EqConfig> getEQDataByType(final String type) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(SELECT_ALL + " WHERE type = ? ORDER BY id ASC", 1);
    bindNullableArg(_statement, 1, type);
    return queryList(_statement);
  }

  @Override
  public List<EqConfig> getNormalEQData() {
    return getEQDataByType(TYPE_NORMAL);
  }

  @Override
  public List<EqConfig> getCustomEQData() {
    return getEQDataByType(TYPE_CUSTOM);
  }

  @Override
  public EqConfig getOneByUserIdAndTag(final String userId, final int tag) {
    // If several rows share userid and tag, only one is returned, and the query fixes no order
    // between them.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(SELECT_ALL + " WHERE userid = ? AND tag = ? LIMIT 1", 2);
    bindNullableArg(_statement, 1, userId);
    _statement.bindLong(2, tag);
    // 没有匹配行时返回 null。
    final List<EqConfig> _list = queryList(_statement);
    return _list.isEmpty() ? null : _list.get(0);
  }

  // Same null handling as bindNullableString, but for the query objects used by reads.
  private static void bindNullableArg(RoomSQLiteQuery statement, int index, String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  /**
   * 执行查询并逐行读出。SELECT * 的列序由表决定，所以按列名取下标；缺列时在读行前抛出
   * IllegalArgumentException。游标与查询对象在所有路径上都会关闭并归还。
   */
  private List<EqConfig> queryList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory, and null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserid = CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
      final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNameCn = CursorUtil.getColumnIndexOrThrow(_cursor, "nameCn");
      final int _cursorIndexOfNameEn = CursorUtil.getColumnIndexOrThrow(_cursor, "nameEn");
      final int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "offset");
      // The list is presized from the row count; an empty result gives an empty list, never null.
      final List<EqConfig> _result = new ArrayList<EqConfig>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EqConfig _item = new EqConfig();
        // id, tag and offset are read as int, and selected becomes true for any nonzero value.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.userid = _cursor.isNull(_cursorIndexOfUserid) ? null : _cursor.getString(_cursorIndexOfUserid);
        _item.tag = _cursor.getInt(_cursorIndexOfTag);
        _item.name = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
        _item.nameCn = _cursor.isNull(_cursorIndexOfNameCn) ? null : _cursor.getString(_cursorIndexOfNameCn);
        _item.nameEn = _cursor.isNull(_cursorIndexOfNameEn) ? null : _cursor.getString(_cursorIndexOfNameEn);
        _item.params = _cursor.isNull(_cursorIndexOfParams) ? null : _cursor.getString(_cursorIndexOfParams);
        _item.type = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
        _item.selected = _cursor.getInt(_cursorIndexOfSelected) != 0;
        _item.offset = _cursor.getInt(_cursorIndexOfOffset);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed first, then the query object is released so RoomSQLiteQuery can reuse
      // it.
      _statement.release();
    }
  }

  // 各列都是 SQLite 的整数或文本，不需要类型转换器。
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
