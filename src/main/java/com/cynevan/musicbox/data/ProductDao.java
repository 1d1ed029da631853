/*
 * Declares Product storage operations: listing, lookup by vendor and product ID, inserts, updates
 * and deletes.
 */
package com.cynevan.musicbox.data;

import java.util.List;

public interface ProductDao {
    List<Product> getAll();

    List<Product> getAllValid();

    Product getOne(int vendorId, int productId);

    void insertAll(Product... products);

    int update(Product... products);

    int delete(Product product);

    void deleteById(int id);

    void deleteAll();
}
