/**
 * Pairs a teacher id and level with a mutable list of wishes, empty by default.
 */
data class Rank(val teacherId: Int,
                val level: Int,
                val wishes: MutableList<Wish> = mutableListOf())
