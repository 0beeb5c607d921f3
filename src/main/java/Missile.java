/**
 * A moving or dropped object in GameScreen.obstacles: the moving rows of the event table, the
 * item a creature drops, an enemy's shot and the wreck of an eliminated car. Positions are in
 * whole track units, like the event table.
 */
public class Missile extends Actor {
    /** Lateral offset in whole units. */
    public int lane;
    /** Event row that produced it; -1 for objects made during the race, which have no row. */
    public int index = -1;
    /** Forward speed in whole units per frame. */
    public int speed;
    /** Sideways drift in whole units per frame. */
    private int drift;
    /** Lifetime in seconds; 0 keeps the object until it is hit. */
    private int life;
    /**
     * Milliseconds summed from frame times; it only grows while life > 0.
     */
    private long age;

    /**
     * drift: sideways units per frame; life: seconds before it disappears (0 = stays);
     * speed: forward units per frame.
     */
    public Missile(int drift, int life, int speed) {
        this.drift = drift;
        this.life = life;
        this.speed = speed;
    }

    public void tick() {
        GameScreen screen = GameScreen.instance;
        if (speed != 0) {
            // Java's % keeps the sign of the dividend, so a negative speed can leave a negative
            // remainder. With trackLength 1000, position 3 and speed -5, this gives -2, and the
            // next step makes it 998.
            trackPos = (trackPos + speed) % screen.trackLength;
            if (trackPos < 0) {
                trackPos += screen.trackLength;
            }
        }
        lane += drift;
        if (life > 0) {
            age += MainGame.frameTime;
            // Gone when its time is up or once it has drifted far off the road.
            if (age >= life * 1000L || Math.abs(lane) > 400) {
                for (int i = 0; i < screen.obstacleCount; i++) {
                    if (screen.obstacles[i] == this) {
                        screen.removeObstacle(i);
                        // Returns at once after the removal, so the loop never goes on with
                        // indices past the removed slot.
                        return;
                    }
                }
            }
        }
    }
}
