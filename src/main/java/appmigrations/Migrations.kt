package appmigrations

import migration.AppMigration

class Migration1To2(startVersion: Int, endVersion: Int) : AppMigration(startVersion, endVersion)

class Migration2To3(startVersion: Int, endVersion: Int) : AppMigration(startVersion, endVersion)

class Migration3To4(startVersion: Int, endVersion: Int) : AppMigration(startVersion, endVersion)

class Migration4To5(startVersion: Int, endVersion: Int) : AppMigration(startVersion, endVersion)

class Migration5To6(startVersion: Int, endVersion: Int) : AppMigration(startVersion, endVersion)

class Migration6To7(startVersion: Int, endVersion: Int) : AppMigration(startVersion, endVersion)

class Migration7To8(startVersion: Int, endVersion: Int) : AppMigration(startVersion, endVersion)

/** Steps 8 to 16; step is the builder's number for the step. */
class OffsetMigration(startVersion: Int, endVersion: Int, val step: Int) : AppMigration(startVersion, endVersion)
