package telriren.unknown

import telriren.table.Column

/** A column of a type this library doesn't show. */
class UnknownColumn(id: String, title: String) : Column(id, title)
