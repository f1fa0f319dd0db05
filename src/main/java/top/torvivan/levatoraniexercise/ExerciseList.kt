/*
 * Builds, once when the object is first used, a fixed catalogue of 21 exercises and lets callers
 * look one up by its string id. Each Exercise holds a name, a list of Groups, an Int and an id,
 * and each Group wraps one Action with two Ints. The entries come in three tiers of seven, named
 * 初级, 中级 and 高级. In each tier, six single-group entries are followed by one entry that chains
 * those six groups. Across tiers only the Group's second argument changes, scaling by one, two and
 * three times.
 */
package top.torvivan.levatoraniexercise

/**
 * As a Kotlin object, the init block runs once, on first access, so list and default are fully
 * built before any caller can read them or call findById.
 */
object ExerciseList {


    /**
     * The first catalogue entry, id "0". It is the same instance as list[0], so reference
     * comparisons against list items succeed for it.
     */
    val default:ExerciseManager.Exercise

    /**
     * All 21 exercises in id order "0" to "20", so index i holds the entry whose id is i written
     * as a string. The value is the ArrayList built in init, exposed with the read-only List type.
     */
    val list: List<ExerciseManager.Exercise>

    /**
     * Both vals are declared without initializers, so each must be definitely assigned in this
     * block, or the object does not compile.
     */
    init {
        // A local builder that shadows the property of the same name. Entries are appended in id
        // order and only published by the assignment at the end.
        val list = ArrayList<ExerciseManager.Exercise>()

        // Built as a local first so the same object can be stored in default and also added to the
        // list. Its single Group pairs an Action whose second argument is 1_000 with the Group
        // values 30 and 1_000. The third Exercise argument is -1 here, as in every single-group
        // entry.
        val default = ExerciseManager.Exercise(
            "初级低强度频次练习",
            listOf(
                ExerciseManager.Group(
                    ExerciseManager.Action(
                        1,
                        1_000,
                        releaseStep = 1,
                        releaseStepIntervalDuration = -1
                    ),
                    30,
                    1_000
                )
            ),
            -1,
            "0"
        )
        // The this. qualifier is required because the local val shadows the property.
        this.default = default
        // Added first so it gets index 0, matching its id "0".
        list.add(default)

        // Same shape as the default, but with 500 in both the Action's second argument and the
        // Group's third, and the Group's second argument doubled from 30 to 60. In each
        // single-group entry the Group's third argument follows the Action's second: 1_000→1_000,
        // 500→500, 5_000→2_500, 15_000→5_000 and 60_000→15_000.
        list.add(
            ExerciseManager.Exercise(
                "初级高强度频次练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            500,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        60,
                        500
                    )
                ),
                -1,
                "1"
            )
        )

        // This is the only action shape with 3 as its first argument. It pairs releaseStep = 2
        // with releaseStepIntervalDuration = 1_000, while every other action uses releaseStep = 1
        // with releaseStepIntervalDuration = -1.
        list.add(
            ExerciseManager.Exercise(
                "初级三阶段控制练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            3,
                            1_000,
                            releaseStep = 2,
                            releaseStepIntervalDuration = 1_000
                        ),
                        12,
                        1_000
                    )
                ),
                -1,
                "2"
            )
        )

        // From here the Action's second argument grows (5_000, 15_000, 60_000) while the Group's
        // second argument falls (8, 3, 1) across the three beginner entries with long Actions.
        list.add(
            ExerciseManager.Exercise(
                "初级低强度耐力练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            5_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        8,
                        2_500
                    )
                ),
                -1,
                "3"
            )
        )

        // The middle of those three: an Action of 15_000 with Group values 3 and 5_000.
        list.add(
            ExerciseManager.Exercise(
                "初级中强度耐力练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            15_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        3,
                        5_000
                    )
                ),
                -1,
                "4"
            )
        )

        // The last beginner single-group entry. Its Group second argument of 1 is the smallest in
        // the catalogue, and it becomes 2 and 3 in the other tiers.
        list.add(
            ExerciseManager.Exercise(
                "初级高强度耐力练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            60_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        1,
                        15_000
                    )
                ),
                -1,
                "5"
            )
        )

        // Beginner combined entry, id "6". Its six Groups repeat, in the same order, the Groups of
        // ids "0" to "5", written out again as new objects rather than shared. It and ids "13" and
        // "20" are the only entries with more than one Group. They are also the only ones whose
        // third Exercise argument is 30_000 instead of -1.
        list.add(
            ExerciseManager.Exercise(
                "初级综合练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            1_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        30,
                        1_000
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            500,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        60,
                        500
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            3,
                            1_000,
                            releaseStep = 2,
                            releaseStepIntervalDuration = 1_000
                        ),
                        12,
                        1_000
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            5_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        8,
                        2_500
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            15_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        3,
                        5_000
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            60_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        1,
                        15_000
                    )
                ),
                30_000,
                "6"
            )
        )

        // The intermediate tier, ids "7" to "13", repeats the beginner tier entry for entry with
        // each Group's second argument doubled (30→60 here). The Actions and the Group third
        // arguments are unchanged.
        list.add(
            ExerciseManager.Exercise(
                "中级低强度频次练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            1_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        60,
                        1_000
                    )
                ),
                -1,
                "7"
            )
        )

        // Doubled from 60 in id "1". Advanced id "15" uses 180, three times the beginner value.
        list.add(
            ExerciseManager.Exercise(
                "中级高强度频次练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            500,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        120,
                        500
                    )
                ),
                -1,
                "8"
            )
        )

        // The same three-stage Action as id "2". Only the Group's second argument changes, 12→24.
        list.add(
            ExerciseManager.Exercise(
                "中级三阶段控制练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            3,
                            1_000,
                            releaseStep = 2,
                            releaseStepIntervalDuration = 1_000
                        ),
                        24,
                        1_000
                    )
                ),
                -1,
                "9"
            )
        )

        // Doubles id "3"'s 8 to 16, keeping the 5_000 Action and 2_500.
        list.add(
            ExerciseManager.Exercise(
                "中级低强度耐力练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            5_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        16,
                        2_500
                    )
                ),
                -1,
                "10"
            )
        )

        // Doubles id "4"'s 3 to 6.
        list.add(
            ExerciseManager.Exercise(
                "中级中强度耐力练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            15_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        6,
                        5_000
                    )
                ),
                -1,
                "11"
            )
        )

        // Doubles id "5"'s 1 to 2.
        list.add(
            ExerciseManager.Exercise(
                "中级高强度耐力练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            60_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        2,
                        15_000
                    )
                ),
                -1,
                "12"
            )
        )

        // Intermediate combined entry, id "13". It chains the Groups of ids "7" to "12" in order,
        // so each Group second argument is twice the matching one in id "6".
        list.add(
            ExerciseManager.Exercise(
                "中级综合练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            1_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        60,
                        1_000
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            500,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        120,
                        500
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            3,
                            1_000,
                            releaseStep = 2,
                            releaseStepIntervalDuration = 1_000
                        ),
                        24,
                        1_000
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            5_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        16,
                        2_500
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            15_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        6,
                        5_000
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            60_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        2,
                        15_000
                    )
                ),
                30_000,
                "13"
            )
        )

        // The advanced tier, ids "14" to "20", uses three times each beginner Group second
        // argument, for example 30×3 = 90 here.
        list.add(
            ExerciseManager.Exercise(
                "高级低强度频次练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            1_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        90,
                        1_000
                    )
                ),
                -1,
                "14"
            )
        )

        // Three times id "1"'s 60 gives 180, the largest Group second argument in the catalogue.
        list.add(
            ExerciseManager.Exercise(
                "高级高强度频次练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            500,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        180,
                        500
                    )
                ),
                -1,
                "15"
            )
        )

        // 12×3 = 36, with the same three-stage Action.
        list.add(
            ExerciseManager.Exercise(
                "高级三阶段控制练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            3,
                            1_000,
                            releaseStep = 2,
                            releaseStepIntervalDuration = 1_000
                        ),
                        36,
                        1_000
                    )
                ),
                -1,
                "16"
            )
        )

        // 8×3 = 24.
        list.add(
            ExerciseManager.Exercise(
                "高级低强度耐力练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            5_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        24,
                        2_500
                    )
                ),
                -1,
                "17"
            )
        )

        // 3×3 = 9.
        list.add(
            ExerciseManager.Exercise(
                "高级中强度耐力练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            15_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        9,
                        5_000
                    )
                ),
                -1,
                "18"
            )
        )

        // 1×3 = 3.
        list.add(
            ExerciseManager.Exercise(
                "高级高强度耐力练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            60_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        3,
                        15_000
                    )
                ),
                -1,
                "19"
            )
        )

        // Advanced combined entry, id "20". It holds the Groups of ids "14" to "19" in order, with
        // the same 30_000 third argument as ids "6" and "13". Because every combined entry writes
        // its Groups out again rather than referencing them, a change to a single-group entry has
        // to be made again by hand in its tier's combined entry to keep them equal.
        list.add(
            ExerciseManager.Exercise(
                "高级综合练习",
                listOf(
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            1_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        90,
                        1_000
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            500,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        180,
                        500
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            3,
                            1_000,
                            releaseStep = 2,
                            releaseStepIntervalDuration = 1_000
                        ),
                        36,
                        1_000
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            5_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        24,
                        2_500
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            15_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        9,
                        5_000
                    ),
                    ExerciseManager.Group(
                        ExerciseManager.Action(
                            1,
                            60_000,
                            releaseStep = 1,
                            releaseStepIntervalDuration = -1
                        ),
                        3,
                        15_000
                    )
                ),
                30_000,
                "20"
            )
        )

        // Publishes the finished list. No code in this object adds or removes entries after this.
        this.list = list
    }

    /**
     * Performs a linear scan over list and returns the first entry whose id equals the argument
     * exactly, or null when none does. For example, "7" finds the intermediate entry built at
     * index 7, while "07" or "21" give null.
     */
    fun findById(id: String): ExerciseManager.Exercise?{
        // At most 21 comparisons. Because ids "0" to "20" are unique, the first match is the only
        // one.
        for (exercise in list){
            if (exercise.id == id){
                // Returns the instance held in list itself, so every lookup of the same id yields
                // the same object.
                return exercise
            }
        }
        // Reached only when no id matched, so callers must handle the null result.
        return null
    }

}
