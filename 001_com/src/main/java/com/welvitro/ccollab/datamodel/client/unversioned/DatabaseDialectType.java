/*
 * Names the four SQL database dialects the program distinguishes.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public enum DatabaseDialectType {
    ORACLE, SQL_SERVER, HYPER_SQL, MYSQL
}
