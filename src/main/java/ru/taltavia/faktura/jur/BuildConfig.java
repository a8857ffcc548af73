package ru.taltavia.faktura.jur;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.taltavia.faktura.jur.gazneftbank";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "gazneftbankProd";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.5.1";
    // Fields from product flavor: gazneftbank
    public static final String FLAVOR_bank = "gazneftbank";
    // Fields from product flavor: prod
    public static final String FLAVOR_scheme = "prod";
}
