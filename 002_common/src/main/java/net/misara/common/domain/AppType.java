/*
 * Kinds of application run: test, init, migration, merchant, trader or job.
 */
package net.misara.common.domain;

public enum AppType {

    TEST,

    INIT,

    MIGRATION,

    MERCHANT,

    TRADER,

    JOB
}
