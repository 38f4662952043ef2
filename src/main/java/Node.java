/**
 * A car of the race: the player's (kind 0) or a rival. All cars share one plain model: they run
 * along the track's tiles (map columns, 1024 units deep, 10 yards long) with a sideways offset
 * from the road centre, and their speed follows the data of their /2 record (read by
 * GameScreen.loadCarData). The player's car answers the keys (1 gear up, 2 brake, 3/4 steer,
 * 5 boost); a rival drives itself. The throttle is always open while driving.
 * <p>
 * Units: speeds in fixed-point m/s, times in fixed-point seconds (frameStep), sideways positions
 * and heights in world units (the units of GameScreen.scrollValue, 1024 to a tile's depth).
 */
final class Node {

    /** World units per metre: a tile is 1024 units and 9.144 m long. */
    private static final int UNITS_PER_METRE = 112;

    /** Width of a car, in world units. */
    private static final int WIDTH = 200;

    /** Rough ground beside the road before the barrier, in world units. */
    private static final int SHOULDER = 400;

    /** Distance between two places of the start grid, in track units. */
    private static final int GRID_GAP = 768;

    /** Gravity in fixed m/s^2 and in fixed world units/s^2. */
    private static final int G = 10045, G_UNITS = G * UNITS_PER_METRE;

    /** How much faster than the road's own rise the car must be going up to leave the road. */
    private static final int JUMP_MARGIN = 150 << 10;

    /** Extra pull while boosting, fixed m/s^2. */
    private static final int BOOST_PULL = 3 << 10;

    /** Boost time, the boost after a good start and the time a crashed car stays off the road. */
    private static final int BOOST_TIME = 2 << 10, START_BOOST_TIME = 1 << 10;
    /**
     * 3 << 9 is 1.5 s where one second is 1 << 10, the scale of BOOST_TIME.
     */
    private static final int RECOVER_TIME = 3 << 9;

    /** Curve push (sideways units/s) from which steering against it counts as a slide. */
    private static final int SLIDE_MIN = 300;

    /** Sideways speed (units/s) from which a rival is drawn turning. */
    private static final int TURN_SHOWN = 200;

    /** Effect sequences (index into effectFrames). */
    private static final int EXHAUST = 0, BOOST = 1, SPARKS = 2, DUST = 3, LANDING = 4;

    /** Values of mode: driving; crashed and waiting to be put back on the road. */
    static final int MODE_DRIVE = 0, MODE_RECOVER = 1;

    /** The player's steering, -4 (hard left) to 4 (hard right); the keys give -2 or 2. */
    static int steering;

    /** Race time of the player, fixed-point seconds; runs while moving is set. */
    static int raceTime;

    /** Set while the race clock runs; GameScreen clears it once the result is in. */
    static boolean moving;

    /** Cars that have finished, and the slot of the car in first place. */
    static int finishedCount, leaderIndex;

    /** Hits the player's car took this race, and the damage they did (the car's wear each). */
    static int hitCount, damageTaken;

    /** Boost time left of the player's car, fixed-point seconds. */
    static int boostTimer;

    /** Set by the start countdown when the revs were right: the player starts with a boost. */
    static boolean goodStart;

    /** Slide meter of the player, 0 (not sliding) to 3 (GameScreen shows frame 5 + this). */
    static int indicatorFrame;

    /**
     * The hit overlay of a roadside object that the renderer draws while overlayTimer is positive
     * (time left, x offset, flip). No car hits roadside objects, so they stay 0.
     */
    static int overlayTimer, overlayOffsetX, overlayFlip;

    /** The effect sequences: steps of {frame of Actor.overlaySprite, dx, dy}. */
    static byte[][] effectFrames;

    /** 0 the player's car; otherwise the rival's kind, which is also its /2 record. */
    int kind;

    /** Index in racers when the race was built, and the place on the start grid. */
    int slot, startPosition;

    /** In the race (otherwise not moved or ranked), drawn, past its last lap, no longer driven. */
    boolean active, visible, finished, stopped;

    /** MODE_DRIVE, MODE_RECOVER or any other value: no input, the car rolls out. */
    int mode;

    /** 0 on the grid, 1 pulling, 2 rolling or braking, 3 held at the gear's limit, 4 boosting. */
    int state;

    /** Time left before a crashed car is put back on the road, fixed-point seconds. */
    int delay;

    /** The car close ahead in the same line: a rival passes it, the player takes its slipstream. */
    Node target;

    /** Lap (0 on the grid; laps + 1 once finished), laps to drive, laps done (up to 9). */
    int lap, lapCount, checkpoint;

    /** Tile, place in the tile (0..1023), sideways offset from the road centre (negative left). */
    int trackPosition, trackFraction, laneOffset;

    /** Place in the race, 0 first; equal to the car's index in racers (GameScreen sorts them). */
    int rank;

    /** Speed (fixed m/s), gear (1..gears), acceleration (fixed m/s^2), sideways speed (units/s). */
    int speed, gear, acceleration, turnRate;

    /** Extra speed of a running boost over the gear's limit, fixed m/s. */
    int bonus;

    /** Bumps this lap. */
    int bumpCount;

    /** Ground under the car: 0 road, 1 rough (off the road), 2 a hazard strip (blockTables). */
    int surfaceType;

    /**
     * Height (road height + lift), height above the road, rising speed (fixed units/s), and 1
     * rising, -1 falling, 0 on the road.
     */
    int altitude, lift, verticalSpeed, verticalState;

    /** Screen y of the car's bottom when last drawn; its shake on the start grid (pixels). */
    int screenY, tilt;

    /** Slipstream or slide time gathered towards the next boost layer (player), fixed seconds. */
    int nitroCharge;

    // Car data, filled by GameScreen.loadCarData (see the notes on each for its use).
    /** Top speed, fixed m/s. */
    int topSpeed;
    /** Grip against the push of curves, 0..255 as fixed point (255 = no push). */
    int handling;
    /** Curve push factors (fixed) below and from highGearSpeed. */
    int lowGearFactor, highGearFactor;
    /** Speed (fixed m/s) from which the high values apply. */
    int highGearSpeed;
    /**
     * Engine pull in cm/s^2 below and from highGearSpeed; holdForce slows a car that does not
     * pull, brakeForce brakes.
     */
    int lowGearForce, highGearForce, holdForce, brakeForce;
    /** Read from the record; the model does not use them. */
    int highGearShift, lowGearShift, maxForce, reverseSpeed, reverseForce, antiSpin;
    /** Length of the car, fixed metres. */
    int bodyLength;
    /** Sideways speed per steering step at full traction, units/s. */
    int steerForce;
    /** Share of its speed a car keeps after a bump (fixed). */
    int bounceFactor;
    /** Damage the player's car takes from a hit. */
    int wear;
    /**
     * Speed limit off the road, a rival's pace ahead of / behind the player, the fastest barrier
     * hit that is not a crash, the speed from which steering works fully (fixed m/s).
     */
    int roughSpeed, cruiseSpeed, chaseSpeed, warningSpeed, tractionSpeed;
    /** Top speed of gear g (fixed m/s) and its pull multiplier (fixed), index 0 unused. */
    int[] gearSpeeds, gearRatios;
    /**
     * [0] percent of the lower gear's top speed under which a gear shifts down, [1..10] percent
     * of gear g's top speed where a rival shifts up, [11] boost limit in percent of the gear's top.
     */
    int[] gearLimits;

    /** Sideway offset a rival keeps to when the way is clear. */
    private int line;

    /** Height of the road under the car, world units. */
    private int roadY;

    /** Running effect sequence (-1 none) and its step. */
    private int effect = -1, effectStep;

    /** A car of kind 0, the player's (init makes a rival of it). */
    Node() {
    }

    /** A rival of the given kind. */
    Node(int kind) {
        this.kind = kind;
    }

    /** Readies a rival for the race at racers[slot]: reads its car data (the /2 pack is open). */
    void init(int slot) {
        this.slot = slot;
        // a rival without a kind of its own is the plain kind 1 (0 is the player)
        if (kind == 0) {
            kind = 1;
        }
        // Fills gearSpeeds, gearLimits and the other car data that update reads; a rival must pass
        // here before its first update.
        GameScreen.loadCarData(kind, this);
    }

    /** Puts the car at rest at the given place, in first gear, ready to start. */
    void resetState(int lap, int trackPosition, int trackFraction, int laneOffset, int speed, int lift) {
        this.lap = lap;
        this.trackPosition = trackPosition;
        this.trackFraction = trackFraction;
        // A rival's line starts as its grid offset and becomes 0 after a crash.
        this.laneOffset = line = laneOffset;
        this.speed = speed;
        // roadY is cleared below, so altitude starts equal to lift.
        this.lift = altitude = lift;
        lapCount = GameScreen.currentTurn;
        gear = 1;
        state = 0;
        mode = MODE_DRIVE;
        active = visible = true;
        finished = stopped = false;
        delay = acceleration = turnRate = verticalSpeed = verticalState = roadY = 0;
        bonus = bumpCount = checkpoint = surfaceType = nitroCharge = tilt = 0;
        target = null;
        effect = -1;
    }

    /** Clears the race-wide values for a new race. */
    static void resetAll() {
        raceTime = 0;
        moving = true;
        finishedCount = leaderIndex = hitCount = damageTaken = boostTimer = indicatorFrame = steering = 0;
        goodStart = false;
    }

    /**
     * Lines the cars up behind the start line by their start positions (two abreast) and ranks
     * them, front car first.
     */
    static void resetPositions() {
        Node[] cars = GameScreen.racers;
        for (int i = 0; i < cars.length; i++) {
            Node car = cars[i];
            // Places count back from the end of lap 0, 768 apart, so crossing the line enters lap
            // 1. With mapWidth 100, position 0 is tile 99 at 256 and position 1 is tile 98 at 512.
            // Needs mapWidth * 1024 above (startPosition + 1) * GRID_GAP, or the place is
            // negative.
            int place = GameScreen.mapWidth * 1024 - (car.startPosition + 1) * GRID_GAP;
            int tile = place >> 10;
            // Even positions stand left, odd right, half way between the centre and the road's
            // edge value.
            int side = GameScreen.scrollValue(tile) >> 1;
            car.resetState(0, tile, place & 1023, (car.startPosition & 1) == 0 ? -side : side, 0, 0);
        }
        // Insertion sort, front car first; a car moves forward only when strictly ahead, so equal
        // places keep their order.
        for (int i = 1; i < cars.length; i++) {
            Node car = cars[i];
            int j = i;
            for (; j > 0 && car.distanceTo(cars[j - 1]) > 0; j--) {
                cars[j] = cars[j - 1];
            }
            cars[j] = car;
        }
        for (int i = 0; i < cars.length; i++) {
            cars[i].rank = i;
        }
    }

    /** Stops the effects of every car and the player's boost. */
    static void clearEffects() {
        for (int i = 0; i < GameScreen.racers.length; i++) {
            GameScreen.racers[i].effect = -1;
        }
        boostTimer = overlayTimer = 0;
    }

    /** How far place A is ahead of place B (lap, tile, position in the tile), in track units. */
    static int distance(int lapA, int tileA, int fractionA, int lapB, int tileB, int fractionB) {
        // Across the line: A on lap 1, tile 0 at 0 and B on lap 0, tile 99 at 1000, with mapWidth
        // 100, give 1024 - 1000 = 24.
        return ((lapA - lapB) * GameScreen.mapWidth + tileA - tileB) * 1024 + fractionA - fractionB;
    }

    /** How far this car is ahead of {@code other}, in track units. */
    int distanceTo(Node other) {
        return distance(lap, trackPosition, trackFraction, other.lap, other.trackPosition, other.trackFraction);
    }

    boolean isAirborne() {
        return lift > 0;
    }

    boolean isInactive() {
        return !active;
    }

    /** On the road, on side 0 (left half) or 1 (right half). */
    boolean isInLane(int side) {
        // An offset of exactly 0 is in neither side.
        return lift == 0 && (side == 0 ? laneOffset < 0 : laneOffset > 0);
    }

    /** Whether the car shows in the given row of the view (0 = the camera's tile). */
    boolean isDrawnAt(int layer) {
        // In the camera's own row only the part at or beyond angleOffset shows.
        return visible && delay <= 0 && (layer > 0 || trackFraction >= GameScreen.angleOffset);
    }

    /**
     * The car on the start grid while the countdown runs: it does not move; the engine's revs
     * (speed, set by the countdown) shake the body by up to {@code shake} (fixed pixels) at the
     * first gear's top speed, and effect {@code revEffect} plays, or the boost while boosted.
     * The effects move one step a frame, whatever {@code dt}.
     */
    void update(int dt, int shake, int revEffect, boolean boosted) {
        // At gearSpeeds[1] the shake is its whole pixels; half that speed gives half.
        // gearSpeeds[1] must not be 0.
        int rev = GameBase.fromFixed(shake) * speed / gearSpeeds[1];
        // tilt adds up frame by frame; the racing update sets it back to 0.
        tilt += GameBase.random(-rev, rev + 1);
        stepEffect(boosted ? BOOST : speed > 0 ? revEffect : -1);
    }

    /** One step of the race, dt fixed-point seconds. */
    void update(int dt) {
        // Inactive cars keep their place and do not run the race clock.
        if (!active) {
            return;
        }
        boolean player = kind == 0;
        if (player && moving) {
            raceTime += dt;
        }
        if (rank == 0) {
            leaderIndex = slot;
        }
        // While the crash delay runs nothing moves; the player's race clock above keeps counting.
        if (delay > 0) {
            // crashed: back on the road centre once the time is up
            if ((delay -= dt) <= 0) {
                // Back at the centre at rest: crash already set speed and lift to 0.
                delay = laneOffset = line = 0;
                visible = true;
                mode = MODE_DRIVE;
            }
            return;
        }
        tilt = 0;
        int tile = trackPosition;
        int road = GameScreen.scrollValue(tile);
        // Only a car within four car lengths ahead that overlaps sideways becomes target.
        target = carAhead(4 * length());

        // the push of the curve, outwards, grows with the square of the speed
        int curvature = GameScreen.angleDeltas[tile] * 687 / 1000;
        int push = GameBase.fixedMul(GameBase.fixedMul(speed, speed), curvature);
        push = GameBase.fixedMul(push, speed < highGearSpeed ? lowGearFactor : highGearFactor);
        int slide = GameBase.fromFixed(GameBase.fixedMul(push, GameBase.fixedOne - handling / 255) * UNITS_PER_METRE);
        // Below tractionSpeed steering scales with speed: half of it gives half of steerForce.
        // Speed is never negative, so a tractionSpeed of 0 never reaches the division.
        int perStep = speed >= tractionSpeed ? steerForce : GameBase.fixedMul(steerForce, GameBase.fixedDiv(speed, tractionSpeed));

        // A crashed, rolling-out or stopped car gets no pull and no input.
        boolean pull = mode == MODE_DRIVE && !stopped;
        boolean brake = false;
        boolean boosting = false;
        int steer = 0;
        // Index 0 of gearSpeeds is unused, so the top gear is length - 1.
        int gears = gearSpeeds.length - 1;
        if (player) {
            steering = 0;
            if (pull) {
                steering = GameBase.isKeyDown(3) ? -2 : GameBase.isKeyDown(4) ? 2 : 0;
                brake = GameBase.isKeyDown(2);
                if (GameBase.isKeyPressed(1) && gear < gears) {
                    gear++;
                }
                // A good start is spent on the first frame the car may pull.
                if (goodStart) {
                    goodStart = false;
                    boostTimer = START_BOOST_TIME;
                }
                // A boost needs the last one over and at least nitroThreshold layers, which it
                // spends.
                if (GameBase.isKeyPressed(5) && boostTimer <= 0 && GameScreen.layerCount >= Config.nitroThreshold) {
                    GameScreen.layerCount -= Config.nitroThreshold;
                    boostTimer = BOOST_TIME;
                    GameScreen.startShake(BOOST_TIME, 0, 1, 1);
                }
                steer = steering;
            }
            // The timer runs down even when the car cannot pull, but only a pulling car boosts.
            if (boostTimer > 0) {
                boostTimer -= dt;
                boosting = pull;
            }
        } else if (pull) {
            // a rival keeps its pace, ahead of the player or behind it, and passes a car close ahead
            Node player0 = GameScreen.player;
            // A rival ahead of the player holds cruiseSpeed, one behind or with no player
            // chaseSpeed; at or over it, it rolls instead of pulling.
            pull = speed < (player0 != null && distanceTo(player0) > 0 ? cruiseSpeed : chaseSpeed);
            // gear <= 10 keeps the lookup in gearLimits[1..10]. With gearSpeeds[2] 30 and
            // gearLimits[2] 90, gear 2 shifts up at 27.
            if (gear < gears && gear <= 10 && speed * 100 >= gearSpeeds[gear] * gearLimits[gear]) {
                gear++;
            }
            int aim = line;
            if (target != null) {
                // Aim two car widths on the centre side of the target; a target at offset 0 is
                // passed on the right.
                aim = target.laneOffset + (target.laneOffset > 0 ? -2 * WIDTH : 2 * WIDTH);
            }
            if (perStep > 0) {
                // Steer towards the aim, set against the slide, clamped to the player's -4..4;
                // with perStep 0 (at rest) the rival does not steer.
                steer = Math.max(-4, Math.min(4, ((aim - laneOffset) * 2 - slide) / perStep));
            }
        }
        // Applies to every car, one gear per frame. With gearSpeeds[1] 20 and gearLimits[0] 50,
        // gear 2 drops to 1 below 10.
        if (gear > 1 && speed * 100 < gearSpeeds[gear - 1] * gearLimits[0]) {
            gear--;
        }

        // along the road: the engine pulls up to the gear's limit; brakes, rolling and slopes slow
        int top = Math.min(gearSpeeds[gear], topSpeed);
        int limit = top;
        bonus = 0;
        if (boosting) {
            // With top 40 and gearLimits[11] 120 the limit is 48 and bonus 8.
            limit = top * gearLimits[11] / 100;
            bonus = limit - top;
        }
        // Rough ground or a hazard strip caps the speed even while boosting; bonus still holds the
        // boost's share.
        if (surfaceType != 0 && limit > roughSpeed) {
            limit = roughSpeed;
        }
        int slope = GameBase.sin(GameScreen.angleStarts[tile]);
        int a;
        if (brake) {
            a = -force(brakeForce);
        } else if (pull) {
            // held at the limit once there
            a = speed >= limit ? 0 : GameBase.fixedMul(force(speed < highGearSpeed ? lowGearForce : highGearForce), gearRatios[gear]);
            if (boosting) {
                a += BOOST_PULL;
            }
        } else {
            a = -force(holdForce);
        }
        // In the air the slope neither slows nor speeds the car.
        if (lift == 0) {
            a -= GameBase.fixedMul(G, slope);
        }
        int before = speed;
        speed += GameBase.fixedMul(a, dt);
        if (speed > limit) {
            // A car already over the limit (boost over, ground turned rough) slows by at most the
            // braking force per step; one that just crossed it is held at the limit.
            speed = before > limit ? Math.max(limit, before - GameBase.fixedMul(force(brakeForce), dt)) : limit;
        }
        // No reverse: speed never drops below 0.
        if (speed < 0) {
            speed = 0;
        }
        acceleration = a;
        // State 3 needs the speed equal to top, so a car held below it by roughSpeed stays in
        // state 1.
        state = boosting ? 4 : pull && !brake ? (speed == top ? 3 : 1) : 2;

        // sideways: steering against the push of the curve
        turnRate = steer * perStep + slide;
        laneOffset += GameBase.fromFixed(turnRate * dt);
        // Beyond the road's value the ground is rough; otherwise the hazard strip of that side
        // counts, offset 0 reading the right side.
        surfaceType = Math.abs(laneOffset) > road ? 1 : GameScreen.blockTables[laneOffset < 0 ? 0 : 1][tile] > 0 ? 2 : 0;
        int edge = road + SHOULDER;
        // At the barrier the car is held at its edge and bounced back at half the sideways speed;
        // above warningSpeed it crashes and the rest of the step is skipped.
        if (Math.abs(laneOffset) > edge) {
            laneOffset = laneOffset > 0 ? edge : -edge;
            turnRate = -turnRate / 2;
            if (speed > warningSpeed) {
                crash();
                return;
            }
            bump(null);
        }

        // up and down: the car leaves the road where it falls away faster than gravity pulls
        int climb = GameBase.fixedMul(speed, slope) * UNITS_PER_METRE;
        int fall = GameBase.fixedMul(G_UNITS, dt);
        // verticalSpeed holds last frame's climb, so the car takes off where the road's climb
        // drops by more than one frame's fall plus JUMP_MARGIN, as over a crest.
        if (lift > 0 || climb < verticalSpeed - fall - JUMP_MARGIN) {
            verticalSpeed -= fall;
            lift += GameBase.fromFixed(GameBase.fixedMul(verticalSpeed - climb, dt));
            if (lift <= 0) {
                lift = 0;
                // The landing effect plays only for a hard landing, falling faster than the road
                // by more than JUMP_MARGIN.
                if (verticalSpeed < climb - JUMP_MARGIN) {
                    play(LANDING);
                }
                verticalSpeed = climb;
            }
        } else {
            verticalSpeed = climb;
        }
        // roadY adds up the road's rise since resetState; altitude is measured from that start.
        roadY += GameBase.fromFixed(GameBase.fixedMul(climb, dt));
        altitude = roadY + lift;
        verticalState = lift == 0 ? 0 : verticalSpeed > 0 ? 1 : -1;

        // a car running into the one ahead bumps it
        if (target != null && lift == 0 && target.lift == 0 && target.distanceTo(this) <= length() && speed > target.speed) {
            speed = GameBase.fixedMul(target.speed, bounceFactor);
            laneOffset += laneOffset < target.laneOffset ? -WIDTH / 4 : WIDTH / 4;
            target.bumpCount++;
            bump(target);
        }

        int move = GameBase.fromFixed(GameBase.fixedMul(speed, dt) * UNITS_PER_METRE);
        if (player) {
            // A slide counts only when steering against the push; a slide of 600 shows meter 2,
            // and the meter stops at 3.
            boolean sliding = lift == 0 && Math.abs(slide) > SLIDE_MIN && steer * slide < 0;
            indicatorFrame = sliding ? Math.min(3, Math.abs(slide) / SLIDE_MIN) : 0;
            if (sliding) {
                GameScreen.cumulativeDistance += move;
            }
            // Charge gathers only while below nitroMax; each chargeDivisor of it adds
            // nitroThreshold layers, capped at nitroMax.
            if ((sliding || target != null) && GameScreen.layerCount < Config.nitroMax && (nitroCharge += dt) >= Metrics.chargeDivisor) {
                nitroCharge -= Metrics.chargeDivisor;
                GameScreen.layerCount = Math.min(Config.nitroMax, GameScreen.layerCount + Config.nitroThreshold);
            }
        }
        trackFraction += move;
        // A loop, so a step longer than a tile still ends in range.
        while (trackFraction >= 1024) {
            trackFraction -= 1024;
            if (++trackPosition >= GameScreen.mapWidth) {
                trackPosition = 0;
                lap++;
                bumpCount = 0;
                // checkpoint is laps done, capped at 9; finishedCount grows once per car.
                checkpoint = Math.min(lap - 1, 9);
                if (lap > lapCount && !finished) {
                    finished = true;
                    finishedCount++;
                }
            }
        }
        // Effect priority: boost, dust off the road while moving, exhaust while pulling or held,
        // else none.
        stepEffect(boosting ? BOOST : surfaceType != 0 && speed > 0 ? DUST : state == 1 || state == 3 ? EXHAUST : -1);
    }

    /** Length of the car in track units. */
    private int length() {
        return GameBase.fromFixed(bodyLength * UNITS_PER_METRE);
    }

    /** Engine and brake values of the record (cm/s^2) as fixed m/s^2. */
    private static int force(int value) {
        // Scaling before dividing keeps the fraction: 250 cm/s^2 becomes 2.5 m/s^2.
        return GameBase.toFixed(value) / 100;
    }

    /** The nearest car ahead within {@code range} track units that overlaps this one sideways. */
    private Node carAhead(int range) {
        Node nearest = null;
        // best starts one over range, so a car exactly range ahead still counts; crashed cars are
        // skipped.
        int best = range + 1;
        for (int i = 0; i < GameScreen.racers.length; i++) {
            Node other = GameScreen.racers[i];
            int d;
            if (other != this && other.active && other.delay <= 0 && Math.abs(other.laneOffset - laneOffset) < WIDTH
                    && (d = other.distanceTo(this)) > 0 && d < best) {
                nearest = other;
                best = d;
            }
        }
        return nearest;
    }

    /**
     * A bump into the barrier ({@code other} null) or into another car: sparks, and for the
     * player a hit (damage, screen shake; in modes 8 and 12 a bumped rival counts).
     */
    private void bump(Node other) {
        bumpCount++;
        play(SPARKS);
        // The player's car takes the hit whether it bumped or was bumped; bumps between rivals
        // only spark.
        Node hit = kind == 0 ? this : other != null && other.kind == 0 ? other : null;
        if (hit != null) {
            hitCount++;
            damageTaken += hit.wear;
            GameScreen.startShake(1 << 8, 2, 2, 1);
            // The combo only counts a bumped car, never the barrier.
            if (other != null && (GameScreen.gameMode == 8 || GameScreen.gameMode == 12)) {
                GameScreen.setComboValue(10);
            }
        }
    }

    /** A barrier hit too fast: the car leaves the road for a while and is put back at rest. */
    private void crash() {
        mode = MODE_RECOVER;
        delay = RECOVER_TIME;
        visible = false;
        speed = lift = verticalSpeed = verticalState = 0;
        effect = -1;
        if (kind == 0) {
            GameScreen.respawnCount++;
            hitCount++;
            damageTaken += wear;
            GameScreen.startShake(1 << 9, 3, 3, 2);
        }
    }

    /** Starts effect sequence {@code e} (-1: none) unless it is running. */
    private void play(int e) {
        if (e != effect) {
            // Without effect data, or with an empty sequence, the car shows no effect.
            effect = effectFrames != null && e >= 0 && effectFrames[e].length > 0 ? e : -1;
            effectStep = 0;
        }
    }

    /** Moves the running effect on one step; when none runs, starts {@code wanted}. */
    private void stepEffect(int wanted) {
        // Three bytes a step: a 9-byte sequence shows steps 0 to 2 and ends at step 3.
        if (effect >= 0 && ++effectStep * 3 >= effectFrames[effect].length) {
            effect = -1;
        }
        if (effect < 0) {
            play(wanted);
        }
    }

    /**
     * Draws the car (shadow, body, running effect) on the road as GameScreen.buildTrack projected
     * it for this frame: rows from the camera's tile, left edge, y and width of the road strip.
     */
    void draw() {
        if (!visible || delay > 0) {
            return;
        }
        // Rows count from the camera's tile and wrap across the lap line.
        int layer = trackPosition - GameScreen.segmentTiles[0];
        if (layer < 0) {
            layer += GameScreen.mapWidth;
        }
        int width;
        // Only rows 0 to 6 are drawn; a width of 0 marks a row not projected. drawWidth needs at
        // least 8 entries, since row 6 reads row 7.
        if (layer > 6 || (width = GameScreen.drawWidth[layer]) == 0) {
            return;
        }
        // The last projected row has nothing beyond it, so the car sits on it without moving
        // between rows.
        int next = GameScreen.drawWidth[layer + 1] == 0 ? layer : layer + 1;
        int y = GameScreen.drawY[layer] + (GameScreen.drawY[next] - GameScreen.drawY[layer]) * trackFraction / 1024;
        int left = GameScreen.drawX[layer] + (GameScreen.drawX[next] - GameScreen.drawX[layer]) * trackFraction / 1024;
        width += (GameScreen.drawWidth[next] - width) * trackFraction / 1024;
        // Twice the road value, at least 2, so the divisions below never divide by 0; an offset
        // equal to the road value lands on the strip's edge.
        int road = Math.max(1, GameScreen.scrollValue(trackPosition)) << 1;
        int x = left + (width >> 1) + laneOffset * width / road;
        int size = width > 400 ? 0 : width > 150 ? 1 : 2;
        // A rival's sideways speed of 450 gives 2, drawn turning right; under 200 either way it is
        // drawn straight.
        int turn = kind == 0 ? steering : turnRate / TURN_SHOWN;
        screenY = y - lift * width / road + tilt;
        Sprite body = kind == 0 ? Actor.carSprite
                : GameScreen.widgets[GameScreen.cellKind[GameScreen.levelIndex][GameScreen.stageIndex][(slot << 1) + 1]];
        Actor.shadowSprite.draw(GameBase.graphics, size, x, y);
        // Three frames per size (straight, left, right): size 1 turning left is frame 4.
        body.draw(GameBase.graphics, size * 3 + (turn < 0 ? 1 : turn > 0 ? 2 : 0), x, screenY);
        if (effect >= 0) {
            byte[] steps = effectFrames[effect];
            int i = effectStep * 3;
            Actor.overlaySprite.draw(GameBase.graphics, steps[i], x + steps[i + 1], screenY + steps[i + 2]);
        }
    }

    /** Drops the car's references when the race is released. */
    void dispose() {
        target = null;
        gearSpeeds = gearRatios = gearLimits = null;
    }
}
