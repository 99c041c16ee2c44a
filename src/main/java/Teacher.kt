/**
 * A level of -1 is the default until a level is assigned.
 */
data class Teacher(val id: Int,
                   var level: Int = -1,
                   val schedule: MutableList<Int> = mutableListOf())
