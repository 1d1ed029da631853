package com.cynevan.musicbox.data;

import java.util.List;

/**
 * Data access for cached Product rows, looked up by pid and vid.
 */
public interface ProductDao {
    List<Product> getAll();

    List<Product> getAllValid();

    Product getOne(int pid, int vid);

    void insertAll(Product... users);

    int update(Product... users);

    int delete(Product user);

    void deleteByTag(int tag);

    void deleteAll();
}
