package com.telrolia.mubeng.model;

/**
 * Plain holder for code, name and type id, with no parsing.
 */
public class Lookup {
    public String code;
    public String name;
    public int typeId;
}
