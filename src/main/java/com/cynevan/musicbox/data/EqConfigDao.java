/*
 * Declares the storage operations for EqConfig records. Reads can return everything or filter by
 * user ID, by type, or by a user ID plus integer tag. Writes insert, update, rename, or remove
 * records one at a time, by ID, by user, by type, or all at once.
 */
package com.cynevan.musicbox.data;

import java.util.List;

public interface EqConfigDao {
    List<EqConfig> getAll();

    List<EqConfig> getAllByUserId(String userId);

    List<EqConfig> getEQDataByType(String type);

    List<EqConfig> getNormalEQData();

    List<EqConfig> getCustomEQData();

    void clearNormalEQData();

    void clearCustomEQData();

    void clearEQData(String userId);

    void clearEQDataByType(String type);

    void deleteByUserIdAndTag(String userId, int tag);

    EqConfig getOneByUserIdAndTag(String userId, int tag);

    void insertAll(EqConfig... configs);

    void insert(EqConfig config);

    int update(EqConfig... configs);

    int delete(EqConfig config);

    void deleteById(int id);

    void clearAllEQData();

    void deleteAllByUserId(String userId);

    void updateNameByUserIdAndTag(String userId, int tag, String name);
}
