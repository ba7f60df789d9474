/*
 * Holds a fixed catalogue of built-in exercises and a table of alternative spellings for some of
 * them. Each entry in the catalogue is built through the private helper e, which passes the same
 * constant sixth argument for every entry. An id-keyed map is built once from the catalogue and
 * backs byId. The object's properties are initialized in the order they appear, so the catalogue
 * must come before the map. The alias table only maps a spelling to an id string, and every target
 * id appears in the catalogue, so a caller resolves a spelling in two steps: first through
 * aliases, then through byId.
 */
package com.obdero.fitnessapp.workout

import com.obdero.fitnessapp.workout.Equipment.*
import com.obdero.fitnessapp.workout.Muscle.*
import com.obdero.fitnessapp.workout.Tracking.*

object BuiltInExercises {

    // The list keeps the order in which the entries are written, grouped by muscle, so anything
    // that shows this list as is shows those groups in that order. The tracking value is set for
    // each entry and is not worked out from the equipment. For example, farmers_carry pairs
    // DUMBBELL with TIME, band_curl pairs BAND with REPS, and kettlebell_swing pairs KETTLEBELL
    // with WEIGHT_REPS. Ids are lowercase snake_case, and every alias target below uses that same
    // spelling.
    val all: List<Exercise> = listOf(
        // ----- CHEST -----
        e("barbell_bench_press", "Barbell bench press", CHEST, BARBELL, WEIGHT_REPS),
        e("incline_barbell_bench_press", "Incline barbell bench press", CHEST, BARBELL, WEIGHT_REPS),
        e("decline_barbell_bench_press", "Decline barbell bench press", CHEST, BARBELL, WEIGHT_REPS),
        e("dumbbell_bench_press", "Dumbbell bench press", CHEST, DUMBBELL, WEIGHT_REPS),
        e("incline_dumbbell_press", "Incline dumbbell press", CHEST, DUMBBELL, WEIGHT_REPS),
        e("dumbbell_fly", "Dumbbell fly", CHEST, DUMBBELL, WEIGHT_REPS),
        e("incline_dumbbell_fly", "Incline dumbbell fly", CHEST, DUMBBELL, WEIGHT_REPS),
        e("dumbbell_pullover", "Dumbbell pullover", CHEST, DUMBBELL, WEIGHT_REPS),
        e("chest_press_machine", "Chest press machine", CHEST, MACHINE, WEIGHT_REPS),
        e("smith_machine_bench_press", "Smith machine bench press", CHEST, MACHINE, WEIGHT_REPS),
        e("pec_deck", "Pec deck", CHEST, MACHINE, WEIGHT_REPS),
        e("cable_crossover", "Cable crossover", CHEST, CABLE, WEIGHT_REPS),
        e("low_to_high_cable_fly", "Low-to-high cable fly", CHEST, CABLE, WEIGHT_REPS),
        e("push_up", "Push-up", CHEST, BODYWEIGHT, REPS),
        e("incline_push_up", "Incline push-up", CHEST, BODYWEIGHT, REPS),
        e("decline_push_up", "Decline push-up", CHEST, BODYWEIGHT, REPS),
        e("chest_dip", "Chest dip", CHEST, BODYWEIGHT, REPS),

        // ----- BACK -----
        e("deadlift", "Deadlift", BACK, BARBELL, WEIGHT_REPS),
        e("rack_pull", "Rack pull", BACK, BARBELL, WEIGHT_REPS),
        e("barbell_row", "Barbell row", BACK, BARBELL, WEIGHT_REPS),
        e("pendlay_row", "Pendlay row", BACK, BARBELL, WEIGHT_REPS),
        e("t_bar_row", "T-bar row", BACK, BARBELL, WEIGHT_REPS),
        e("barbell_shrug", "Barbell shrug", BACK, BARBELL, WEIGHT_REPS),
        e("one_arm_dumbbell_row", "One-arm dumbbell row", BACK, DUMBBELL, WEIGHT_REPS),
        e("dumbbell_shrug", "Dumbbell shrug", BACK, DUMBBELL, WEIGHT_REPS),
        e("lat_pulldown", "Lat pulldown", BACK, CABLE, WEIGHT_REPS),
        e("close_grip_lat_pulldown", "Close-grip lat pulldown", BACK, CABLE, WEIGHT_REPS),
        e("seated_cable_row", "Seated cable row", BACK, CABLE, WEIGHT_REPS),
        e("straight_arm_pulldown", "Straight-arm pulldown", BACK, CABLE, WEIGHT_REPS),
        e("chest_supported_row_machine", "Chest-supported row machine", BACK, MACHINE, WEIGHT_REPS),
        e("pull_up", "Pull-up", BACK, BODYWEIGHT, REPS),
        e("chin_up", "Chin-up", BACK, BODYWEIGHT, REPS),
        e("inverted_row", "Inverted row", BACK, BODYWEIGHT, REPS),
        e("back_extension", "Back extension", BACK, BODYWEIGHT, REPS),

        // ----- SHOULDERS -----
        e("overhead_press", "Overhead press", SHOULDERS, BARBELL, WEIGHT_REPS),
        e("landmine_press", "Landmine press", SHOULDERS, BARBELL, WEIGHT_REPS),
        e("upright_row", "Upright row", SHOULDERS, BARBELL, WEIGHT_REPS),
        e("seated_dumbbell_shoulder_press", "Seated dumbbell shoulder press", SHOULDERS, DUMBBELL, WEIGHT_REPS),
        e("arnold_press", "Arnold press", SHOULDERS, DUMBBELL, WEIGHT_REPS),
        e("dumbbell_lateral_raise", "Dumbbell lateral raise", SHOULDERS, DUMBBELL, WEIGHT_REPS),
        e("dumbbell_front_raise", "Dumbbell front raise", SHOULDERS, DUMBBELL, WEIGHT_REPS),
        e("reverse_dumbbell_fly", "Reverse dumbbell fly", SHOULDERS, DUMBBELL, WEIGHT_REPS),
        e("shoulder_press_machine", "Shoulder press machine", SHOULDERS, MACHINE, WEIGHT_REPS),
        e("machine_lateral_raise", "Machine lateral raise", SHOULDERS, MACHINE, WEIGHT_REPS),
        e("reverse_pec_deck", "Reverse pec deck", SHOULDERS, MACHINE, WEIGHT_REPS),
        e("cable_lateral_raise", "Cable lateral raise", SHOULDERS, CABLE, WEIGHT_REPS),
        e("face_pull", "Face pull", SHOULDERS, CABLE, WEIGHT_REPS),
        e("pike_push_up", "Pike push-up", SHOULDERS, BODYWEIGHT, REPS),

        // ----- BICEPS -----
        e("barbell_curl", "Barbell curl", BICEPS, BARBELL, WEIGHT_REPS),
        e("ez_bar_curl", "EZ-bar curl", BICEPS, BARBELL, WEIGHT_REPS),
        e("preacher_curl", "Preacher curl", BICEPS, BARBELL, WEIGHT_REPS),
        e("dumbbell_curl", "Dumbbell curl", BICEPS, DUMBBELL, WEIGHT_REPS),
        e("hammer_curl", "Hammer curl", BICEPS, DUMBBELL, WEIGHT_REPS),
        e("incline_dumbbell_curl", "Incline dumbbell curl", BICEPS, DUMBBELL, WEIGHT_REPS),
        e("concentration_curl", "Concentration curl", BICEPS, DUMBBELL, WEIGHT_REPS),
        e("machine_preacher_curl", "Machine preacher curl", BICEPS, MACHINE, WEIGHT_REPS),
        e("cable_curl", "Cable curl", BICEPS, CABLE, WEIGHT_REPS),
        e("band_curl", "Band curl", BICEPS, BAND, REPS),

        // ----- TRICEPS -----
        e("close_grip_bench_press", "Close-grip bench press", TRICEPS, BARBELL, WEIGHT_REPS),
        e("skull_crusher", "Skull crusher", TRICEPS, BARBELL, WEIGHT_REPS),
        e("overhead_dumbbell_triceps_extension", "Overhead dumbbell triceps extension", TRICEPS, DUMBBELL, WEIGHT_REPS),
        e("dumbbell_kickback", "Dumbbell kickback", TRICEPS, DUMBBELL, WEIGHT_REPS),
        e("rope_triceps_pushdown", "Rope triceps pushdown", TRICEPS, CABLE, WEIGHT_REPS),
        e("bar_triceps_pushdown", "Bar triceps pushdown", TRICEPS, CABLE, WEIGHT_REPS),
        e("overhead_cable_triceps_extension", "Overhead cable triceps extension", TRICEPS, CABLE, WEIGHT_REPS),
        e("triceps_dip", "Triceps dip", TRICEPS, BODYWEIGHT, REPS),
        e("bench_dip", "Bench dip", TRICEPS, BODYWEIGHT, REPS),
        e("diamond_push_up", "Diamond push-up", TRICEPS, BODYWEIGHT, REPS),

        // ----- FOREARMS -----
        e("wrist_curl", "Wrist curl", FOREARMS, DUMBBELL, WEIGHT_REPS),
        e("reverse_wrist_curl", "Reverse wrist curl", FOREARMS, DUMBBELL, WEIGHT_REPS),
        e("reverse_barbell_curl", "Reverse barbell curl", FOREARMS, BARBELL, WEIGHT_REPS),
        e("farmers_carry", "Farmer's carry", FOREARMS, DUMBBELL, TIME),
        e("dead_hang", "Dead hang", FOREARMS, BODYWEIGHT, TIME),

        // ----- QUADS -----
        e("back_squat", "Back squat", QUADS, BARBELL, WEIGHT_REPS),
        e("front_squat", "Front squat", QUADS, BARBELL, WEIGHT_REPS),
        e("goblet_squat", "Goblet squat", QUADS, DUMBBELL, WEIGHT_REPS),
        e("walking_lunge", "Walking lunge", QUADS, DUMBBELL, WEIGHT_REPS),
        e("reverse_lunge", "Reverse lunge", QUADS, DUMBBELL, WEIGHT_REPS),
        e("bulgarian_split_squat", "Bulgarian split squat", QUADS, DUMBBELL, WEIGHT_REPS),
        e("step_up", "Step-up", QUADS, DUMBBELL, WEIGHT_REPS),
        e("leg_press", "Leg press", QUADS, MACHINE, WEIGHT_REPS),
        e("hack_squat", "Hack squat", QUADS, MACHINE, WEIGHT_REPS),
        e("smith_machine_squat", "Smith machine squat", QUADS, MACHINE, WEIGHT_REPS),
        e("leg_extension", "Leg extension", QUADS, MACHINE, WEIGHT_REPS),
        e("bodyweight_squat", "Bodyweight squat", QUADS, BODYWEIGHT, REPS),
        e("jump_squat", "Jump squat", QUADS, BODYWEIGHT, REPS),
        e("wall_sit", "Wall sit", QUADS, BODYWEIGHT, TIME),

        // ----- HAMSTRINGS -----
        e("romanian_deadlift", "Romanian deadlift", HAMSTRINGS, BARBELL, WEIGHT_REPS),
        e("stiff_leg_deadlift", "Stiff-leg deadlift", HAMSTRINGS, BARBELL, WEIGHT_REPS),
        e("good_morning", "Good morning", HAMSTRINGS, BARBELL, WEIGHT_REPS),
        e("dumbbell_romanian_deadlift", "Dumbbell Romanian deadlift", HAMSTRINGS, DUMBBELL, WEIGHT_REPS),
        e("lying_leg_curl", "Lying leg curl", HAMSTRINGS, MACHINE, WEIGHT_REPS),
        e("seated_leg_curl", "Seated leg curl", HAMSTRINGS, MACHINE, WEIGHT_REPS),
        e("nordic_hamstring_curl", "Nordic hamstring curl", HAMSTRINGS, BODYWEIGHT, REPS),

        // ----- GLUTES -----
        e("barbell_hip_thrust", "Barbell hip thrust", GLUTES, BARBELL, WEIGHT_REPS),
        e("sumo_deadlift", "Sumo deadlift", GLUTES, BARBELL, WEIGHT_REPS),
        e("hip_abduction_machine", "Hip abduction machine", GLUTES, MACHINE, WEIGHT_REPS),
        e("cable_kickback", "Cable kickback", GLUTES, CABLE, WEIGHT_REPS),
        e("cable_pull_through", "Cable pull-through", GLUTES, CABLE, WEIGHT_REPS),
        e("glute_bridge", "Glute bridge", GLUTES, BODYWEIGHT, REPS),

        // ----- CALVES -----
        e("standing_calf_raise", "Standing calf raise", CALVES, MACHINE, WEIGHT_REPS),
        e("seated_calf_raise", "Seated calf raise", CALVES, MACHINE, WEIGHT_REPS),
        e("leg_press_calf_raise", "Leg press calf raise", CALVES, MACHINE, WEIGHT_REPS),
        e("single_leg_calf_raise", "Single-leg calf raise", CALVES, BODYWEIGHT, REPS),

        // ----- CORE -----
        e("cable_crunch", "Cable crunch", CORE, CABLE, WEIGHT_REPS),
        e("pallof_press", "Pallof press", CORE, CABLE, WEIGHT_REPS),
        e("crunch", "Crunch", CORE, BODYWEIGHT, REPS),
        e("sit_up", "Sit-up", CORE, BODYWEIGHT, REPS),
        e("bicycle_crunch", "Bicycle crunch", CORE, BODYWEIGHT, REPS),
        e("hanging_leg_raise", "Hanging leg raise", CORE, BODYWEIGHT, REPS),
        e("lying_leg_raise", "Lying leg raise", CORE, BODYWEIGHT, REPS),
        e("russian_twist", "Russian twist", CORE, BODYWEIGHT, REPS),
        e("dead_bug", "Dead bug", CORE, BODYWEIGHT, REPS),
        e("ab_wheel_rollout", "Ab wheel rollout", CORE, OTHER, REPS),
        e("plank", "Plank", CORE, BODYWEIGHT, TIME),
        e("side_plank", "Side plank", CORE, BODYWEIGHT, TIME),
        e("hollow_body_hold", "Hollow body hold", CORE, BODYWEIGHT, TIME),
        e("mountain_climber", "Mountain climber", CORE, BODYWEIGHT, TIME),

        // ----- FULL BODY -----
        e("power_clean", "Power clean", FULL_BODY, BARBELL, WEIGHT_REPS),
        e("clean_and_press", "Clean and press", FULL_BODY, BARBELL, WEIGHT_REPS),
        e("thruster", "Thruster", FULL_BODY, BARBELL, WEIGHT_REPS),
        e("dumbbell_snatch", "Dumbbell snatch", FULL_BODY, DUMBBELL, WEIGHT_REPS),
        e("kettlebell_swing", "Kettlebell swing", FULL_BODY, KETTLEBELL, WEIGHT_REPS),
        e("turkish_get_up", "Turkish get-up", FULL_BODY, KETTLEBELL, WEIGHT_REPS),
        e("burpee", "Burpee", FULL_BODY, BODYWEIGHT, REPS),
        e("box_jump", "Box jump", FULL_BODY, BODYWEIGHT, REPS),
        e("jumping_jacks", "Jumping jacks", FULL_BODY, BODYWEIGHT, TIME),
        e("jump_rope", "Jump rope", FULL_BODY, OTHER, TIME),
        e("battle_ropes", "Battle ropes", FULL_BODY, OTHER, TIME),
    )

    // This must stay below all. Object properties are initialized in the order they are written,
    // and all would still be unset if this line came first. associateBy keeps the last entry when
    // two entries share an id. A duplicate id would therefore make byId return the later entry,
    // and the earlier one could not be reached by id. The map is built once when the object is
    // first used, and it does not change after that.
    private val exercisesById: Map<String, Exercise> = all.associateBy { it.id }

    /** Built-in entry: the sixth constructor argument is always false, the seventh keeps its default. */
    private fun e(id: String, name: String, muscle: Muscle, equipment: Equipment, tracking: Tracking): Exercise =
        Exercise(id, name, muscle, equipment, tracking, false)

    // Looks up the id directly in the map, so a match needs the exact, case-sensitive id string.
    // For example, "deadlift" finds an entry but "Deadlift" returns null. Aliases are not checked
    // here: byId("ohp") returns null, while byId(aliases["ohp"]) looks up "overhead_press" and
    // finds the entry. Any id that is not in the catalogue, including the empty string, returns
    // null rather than throwing an exception.
    fun byId(id: String): Exercise? = exercisesById[id]

    /**
     * Common spellings that resolve to built-in exercise ids.
     */
    val aliases: Map<String, String> = mapOf(
        // Bench press
        "bench press" to "barbell_bench_press",
        "bench" to "barbell_bench_press",
        "flat bench press" to "barbell_bench_press",

        // Squats
        "squat" to "back_squat",
        "squats" to "back_squat",
        "barbell squat" to "back_squat",

        // Deadlift
        "deadlifts" to "deadlift",

        // Overhead press
        "shoulder press" to "overhead_press",
        "military press" to "overhead_press",
        "ohp" to "overhead_press",

        // Curls
        "bicep curl" to "dumbbell_curl",
        "biceps curl" to "dumbbell_curl",
        "bicep curls" to "dumbbell_curl",
        "biceps curls" to "dumbbell_curl",

        // Triceps
        "tricep pushdown" to "bar_triceps_pushdown",
        "triceps pushdown" to "bar_triceps_pushdown",

        // Lunges
        "lunge" to "walking_lunge",
        "lunges" to "walking_lunge",

        // Bodyweight
        "pushups" to "push_up",
        "push ups" to "push_up",
        "pushup" to "push_up",
        "pullups" to "pull_up",
        "pull ups" to "pull_up",
        "pullup" to "pull_up",
        "chinups" to "chin_up",
        "chin ups" to "chin_up",
        "situps" to "sit_up",
        "sit ups" to "sit_up",
        "crunches" to "crunch",
        "dips" to "chest_dip",
        "burpees" to "burpee",

        // Hip thrust
        "hip thrust" to "barbell_hip_thrust",

        // Romanian deadlift
        "rdl" to "romanian_deadlift",

        // Calf raise
        "calf raise" to "standing_calf_raise",
        "calf raises" to "standing_calf_raise",

        // Leg curl
        "leg curl" to "lying_leg_curl",

        // Lateral raise
        "lateral raise" to "dumbbell_lateral_raise",
        "lateral raises" to "dumbbell_lateral_raise",
    )
}
