// Stands in for the DBF library under the app.dbf package name: the same classes as stubs/dbf.
package app.dbf

typealias DbfField = dbf.DbfField
typealias DbfFile = dbf.DbfFile
typealias DbfRecord = dbf.DbfRecord
typealias FieldType = dbf.FieldType
typealias OpenMode = dbf.OpenMode
