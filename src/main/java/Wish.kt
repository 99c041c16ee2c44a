/**
 * Pairs a student id and level with a hash set of hopes, so duplicate ids collapse.
 */
data class Wish(val studentId: Int,
                val level: Int,
                val hopes: MutableSet<Int> = hashSetOf())
