// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker.entity): a sex option, its stored id and its shown name.
package com.github.gzuliyujiang.wheelpicker.entity;

public class SexEntity {

    private final String id;
    private final String name;

    public SexEntity(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
