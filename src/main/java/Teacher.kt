/**
 * The level is TEACHER_FREE_LEVEL until a level is assigned.
 */
data class Teacher(val id: Int,
                   var level: Int = TEACHER_FREE_LEVEL,
                   val schedule: MutableList<Int> = mutableListOf())
