package mascot

/** The mascot's animation states; ALT is a second idle state that shows the sit frames. */
enum class MascotState { SIT, WALK, ALT, REST }
