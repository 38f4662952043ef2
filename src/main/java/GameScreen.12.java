public final class GameScreen extends GameBase {
    static byte[] byteTable;
    static short[] shortTable;
    static boolean optionFlag = false;
    static int brakeFlag;
    static boolean extraFlag = false;
    static int auxValue;
    static int auxLimit;
    static int frameTime;
    static int[] intTable;
    static byte[] auxBytes;
    static int auxIndex;
    static boolean raceOver;
    static boolean feedbackEnabled;
    static SpriteSheet[] sprites;
    private static boolean shakeDisabled;
    static int cameraOffset;
    static int slopeBase;
    static int auxCounter;
    static int slopeAngle;
    private static int viewHeight;
    static int cameraSegment;
    static int cameraFraction;
    private static int horizonY;
    private static int cameraHeight;
    static int heading;
    static int pitch;
    static int renderFlags;
    static int levelIndex;
    private static int redZoneColor;
    private static int markColor;
    static int mapWidth;
    static int[] angleDeltas;
    static int[] roadHeights;
    static byte[] segmentFlags;
    static short[][] laneHeights;
    static short[][] floorTable;
    static int stageIndex;
    // Per level and stage, 5 ints per bonus: lap, segment, value, clip, collected.
    private static int[][][] bonusPoints;
    private static int[][] bonusCounts;
    // Per level and stage, 5 ints per hazard: lap, segment, index, segment offset, clip.
    private static int[][][] hazardPoints;
    private static int[][] hazardCounts;
    // Per level and stage, 11 ints per gate: lap, segment, length, ..., value, passed.
    private static int[][][] gatePoints;
    private static int[][] gateCounts;
    private static boolean checkpointActive;
    private static int checkpointX;
    private static int checkpointY;
    private static int checkpointRadius;
    private static int bonusValue;
    private static int voiceTimer;
    private static int slowTimer;
    static int gameMode;
    static int bonusScore;
    static int[] visibleSegments;
    private static short[] layerSlotCounts;
    private static Racer[][] layerSlots;
    private static int carBaseY;
    private static int carRotation;
    private static int carY;
    private static int carOffset;
    private static int angleScale;
    private static int backgroundScroll;
    private static int backgroundWidth;
    private static int scrollFactor;
    static Racer[] racers;
    static Racer player;
    // Gauge marks: angle, length.
    private static int[][] gaugeMarks;
    private static int gaugeOffsetX;
    static int screenWidth;
    static int screenHeight;
    private static int screenWidth2;
    private static int screenHeight2;
    private static int nextRenderFlags;
    private static int nitroDuration;
    private static int nitroTimer;
    private static int shakeDirX;
    private static int shakeDirY;
    private static int shakeAmount;
    private static int shakeScale;
    private static int recoverPercent;
    private static boolean hintShown;
    private static int hitIndex;
    private static int hitX;
    private static int hitY;
    private static boolean hitFlag;
    private static Animation hitAnimation;
    static int cameraLead;

    private static void updateRace(int ms) {
        player.update(ms);
        if (gameMode == 5) {
            // This test is true on every update while the player is on segment 20, not only on
            // entry.
            if (player.segment == 20) {
                playRandomClip(19);
            }
        } else if (gameMode == 7) {
            if (player.segment == 20) {
                playRandomClip(11);
            }
        } else if (gameMode == 15) {
            if (player.rank != 0) {
                // While the player is not ranked 0, the clip repeats once per voiceInterval.
                // Taking the lead resets the timer.
                if ((voiceTimer += frameTime) > Config.voiceInterval) {
                    playRandomClip(14);
                    voiceTimer = 0;
                }
            } else {
                voiceTimer = 0;
            }
        }

        if (player.speed < Config.slowSpeed) {
            if ((slowTimer += frameTime) > Config.slowVoiceDelay) {
                if (gameMode == 12) {
                    playRandomClip(17);
                } else if (gameMode != 6) {
                    playRandomClip(3);
                }
            }
        } else {
            slowTimer = 0;
        }

        // bonus points
        if (bonusPoints[levelIndex][stageIndex] != null) {
            for (int i = 0; i < bonusCounts[levelIndex][stageIndex]; i++) {
                int xx = bonusPoints[levelIndex][stageIndex][i * 5];
                int xy = bonusPoints[levelIndex][stageIndex][i * 5 + 1];
                int points = bonusPoints[levelIndex][stageIndex][i * 5 + 2];
                int done = bonusPoints[levelIndex][stageIndex][i * 5 + 4];
                // The collected flag at index 4 makes each bonus count only once per lap and
                // segment match, even when the player stays on that segment for several updates.
                if (player.lap == xx && player.segment == xy && done == 0) {
                    // collect this bonus
                    bonusScore += GameBase.toFixed(points * 1000) / 1000;
                    bonusPoints[levelIndex][stageIndex][i * 5 + 4] = 1;
                }
            }
        }
        // hazards
        if (hazardPoints[levelIndex][stageIndex] != null) {
            for (int i = 0; i < hazardCounts[levelIndex][stageIndex]; i++) {
                int xx = hazardPoints[levelIndex][stageIndex][i * 5];
                int xy = hazardPoints[levelIndex][stageIndex][i * 5 + 1];
                // z is how many segments the hazard lies ahead of the player, counted across laps,
                // so the lap boundary needs no special case. For example, with mapWidth 100, a
                // hazard at lap 1, segment 5 and the player at lap 0, segment 98, z = 1*100 + 5 -
                // 98 = 7.
                int z = (xx - player.lap) * mapWidth + xy - player.segment;
                if (z == 0) {
                    // hazard hit
                    hitFlag = true;
                    hitIndex = hazardPoints[levelIndex][stageIndex][i * 5 + 2];
                    hitY = player.segment + hazardPoints[levelIndex][stageIndex][i * 5 + 3];
                    hitX = xx;
                    hitAnimation = new Animation(sprites[38].frames, 0, 45);
                    hitAnimation.play(hitIndex, 1);
                    hintShown = true;
                    resetMenu();
                }
                // Any hazard from 0 to 9 segments ahead sets the hint. Only z == 0 counts as a
                // hit.
                if ((z < 10 && z >= 0)
                ) {
                    hintShown = true;
                }
            }
        }

        if (gameMode == 10 && gatePoints[levelIndex][stageIndex] != null) {
            for (int i = 0; i < gateCounts[levelIndex][stageIndex]; i++) {
                int x = gatePoints[levelIndex][stageIndex][i * 11];
                int y = gatePoints[levelIndex][stageIndex][i * 11 + 1];
                int done = gatePoints[levelIndex][stageIndex][i * 11 + 10];
                // The >= test on the segment still catches a gate that was skipped within one
                // update. The passed flag at index 10 keeps its value from being added again.
                if (player.lap == x && player.segment >= y && done == 0) {
                    checkpointActive = true;
                    checkpointX = x;
                    checkpointY = y;
                    checkpointRadius = gatePoints[levelIndex][stageIndex][i * 11 + 2];
                    bonusValue = gatePoints[levelIndex][stageIndex][i * 11 + 9];
                    bonusScore += GameBase.toFixed(bonusValue);
                    gatePoints[levelIndex][stageIndex][i * 11 + 10] = 1;
                }
            }
            if (checkpointActive) {
                // The checkpoint stays active until the player has travelled checkpointRadius
                // segments past the gate, measured across laps in the same way as hazards.
                if (player.segment + player.lap * mapWidth - (checkpointY + checkpointX * mapWidth) >= checkpointRadius) {
                    checkpointActive = false;
                }
            }
        }

        for (int i = 0; i < racers.length; i++) {
            if (racers[i] != player) {
                racers[i].update(ms);
            }
        }

        // bubble-sort positions by distance.
        if (!raceOver) {
            // This makes one pass from the back of the field to the front. A racer can climb
            // several places in one update, because it is compared again at its new index, but it
            // can drop only one place.
            for (int pass = racers.length - 1; pass > 0; --pass) {
                Racer prev = racers[pass - 1];
                if (racers[pass].active && prev.active && racers[pass].rank > prev.rank) {
                    if (racers[pass].distanceTo(prev) > 0) {
                        // The ranks are swapped together with the array entries, so each racer's
                        // rank stays equal to its index.
                        racers[pass].rank = pass - 1;
                        racers[pass - 1].rank = pass;
                        Racer tmp = racers[pass];
                        racers[pass] = racers[pass - 1];
                        racers[pass - 1] = tmp;

                        // order switched; clip
                        if (racers[pass].kind == 0) {
                            if (feedbackEnabled) {
                                if (racers[pass - 1].kind == 13) {
                                    sendCommand(1, -1, 1, 100, 0);
                                } else if (racers[pass - 1].kind == 5) {
                                    sendCommand(1, -1, 1, 100, 7);
                                }
                            }
                            playRandomClip(1);
                        } else if (racers[pass - 1].kind == 0) {
                            if (gameMode == 0) {
                                if (racers[pass].kind == 11) {
                                    playClip(40, true);
                                } else if (racers[pass].kind == 10) {
                                    playClip(41, true);
                                }
                            } else {
                                playRandomClip(0);
                            }
                        }
                    }
                }
            }
        }

        renderFlags = nextRenderFlags;

        if (player.isLanded()) {
            cameraHeight = player.lift;
        } else if (player.verticalSpeed > 0) {
            // Positive vertical speed lowers the camera at a quarter-ms rate, and negative speed
            // raises it at a half-ms rate.
            cameraHeight -= GameBase.fromFixed(GameBase.fromFixed(player.verticalSpeed) * (ms >> 2));
        } else if (player.verticalSpeed < 0) {
            cameraHeight += GameBase.fromFixed(GameBase.fromFixed(player.verticalSpeed) * (ms >> 1));
        } else if (player.verticalSpeed == 0) {     // hold y level on no activity
            cameraHeight = player.lift;
        }
        // The camera height never goes below zero.
        if (cameraHeight < 0) {
            cameraHeight = 0;
        }
        cameraSegment = player.segment;

        // Segments are 1024 offset units long. A negative fraction means the camera sits in the
        // previous segment, so 1024 is borrowed from it. For example, offset 100 with lead plus
        // cameraOffset 300 gives -200 + 1024 = 824, one segment back.
        cameraFraction = player.offset - (cameraLead + cameraOffset);
        if (cameraFraction < 0) {
            cameraFraction += 1024;
            cameraSegment--;
            // The segment index wraps from -1 to mapWidth - 1.
            if (cameraSegment < 0) {
                cameraSegment += mapWidth;
            }
            // The slope angle is interpolated with >> 10 as the fraction of the 1024-unit segment.
            slopeAngle = (-(angleDeltas[player.segment] * player.offset) >> 10) + slopeBase;
            horizonY = (player.altitude - GameBase.fromFixed(GameBase.sin(slopeAngle) << 10))
                    - GameBase.fromFixed(GameBase.sin(slopeAngle + angleDeltas[player.segment]) * player.offset);
        } else {
            slopeAngle = (angleDeltas[player.segment] * (1024 - player.offset) >> 10) + slopeBase;
            horizonY = player.altitude
                    - GameBase.fromFixed(GameBase.sin(slopeAngle) * player.offset);
        }

        if (player.isInLane(0)) {
            viewHeight = clampLerp(viewHeight, roadHeights[player.segment]
                            + laneHeights[0][player.segment],
                    ms * 3);
        } else if (player.isInLane(1)) {
            viewHeight = clampLerp(viewHeight, roadHeights[player.segment]
                            + laneHeights[1][player.segment],
                    ms * 3);
        } else {
            // maximum step per update
            int speed = 8;
            if (player.lift > 0) {
                // airborne: move towards the air camera offset
                int deltaI = -Config.airCameraOffset - viewHeight;
                // The camera closes a quarter of the remaining gap per update, capped at 8. For
                // example, a target of -40 from 0 gives -10, clamped to -8.
                deltaI = deltaI >> 2;
                if (Math.abs(deltaI) > speed) {
                    deltaI = deltaI > 0 ? speed : -1 * speed;
                }
                viewHeight += deltaI;
            } else {
                // on the road: move towards the road height
                int deltaI = roadHeights[player.segment] - viewHeight;
                // On the road it closes half the gap, with the same cap of 8.
                deltaI = deltaI >> 1;
                if (Math.abs(deltaI) > speed) {
                    deltaI = deltaI > 0 ? speed : -1 * speed;
                }
                viewHeight += deltaI;
            }
        }

        int angle = heading + (angleDeltas[player.segment] * player.offset >> 10)
                - (slopeBase << 1);
        carRotation = GameBase.fromFixed(GameBase.toDegrees(angle) % 360 * angleScale);

        // pitch moves the car up on screen
        int d1 = GameBase.toDegrees(pitch);
        int d = d1 >> 1;
        // Subtracting -24 adds 24 pixels.
        carY = carBaseY - carOffset + d - -24;

        // wrap the background scroll into one background width
        backgroundScroll = GameBase.fromFixed(GameBase.mulFixed(angle, scrollFactor));
        // The scroll is kept within (-backgroundWidth, 0]. Both loops rely on backgroundWidth
        // being positive.
        if (backgroundScroll > 0) {
            while (backgroundScroll > 0) {
                backgroundScroll -= backgroundWidth;
            }
        } else if (backgroundScroll < -backgroundWidth) {
            while (backgroundScroll < -backgroundWidth) {
                backgroundScroll += backgroundWidth;
            }
        }

        if (!shakeDisabled) {
            if (nitroTimer > 0) {
                // The shake shrinks linearly as nitroTimer runs down, and nitroDuration must not
                // be zero.
                int a = GameBase.toFixed(nitroTimer * shakeScale)
                        / nitroDuration;
                kickScreen(GameBase.fromFixed(shakeDirX * a) * shakeAmount,
                        GameBase.fromFixed(shakeDirY * a) * shakeAmount);
                // The sign flips every update, so the screen alternates direction.
                shakeAmount = -shakeAmount;
                nitroTimer -= ms;
                if (nitroTimer <= 0) {
                    // stopped
                    kickScreen(0, 0);
                }
            } else if (player.speed > player.maxSpeed * 60 / 100
                    && player.speed < player.maxSpeed * 80 / 100) {
                // between 60% and 80% of maximum speed
                kickScreen(GameBase.randomRange(0, 1),
                        GameBase.randomRange(0, 1));
            } else if (player.speed > player.maxSpeed * 80 / 100) {
                // above 80% of maximum speed
                kickScreen(GameBase.randomRange(-1, 1),
                        GameBase.randomRange(-1, 1));
            }
        }
    }

    private static void drawOverlay() {
        shakeCamera();
        buildTrack();
        drawRoadRows();
        for (int i = 0; i < racers.length; i++) {
            insertRacer(racers[i]);
        }
        renderScene();

        if (racers[0].active && player.lap > 0 && player.lap <= brakeFlag && (gameMode == 3 || gameMode == 5)) {
            int playerFwdSpeed
                    = -player.distanceTo(racers[0]) * 10;
            playerFwdSpeed /= 1024;

            int speed = player.speed;
            // The speed is floored at speedRange[1] before it is used as a divisor.
            if (speed < player.speedRange[1]) {
                speed = player.speedRange[1];
            }
            speed = GameBase.fromFixed(speed * 36 / 10);
            int mpsMut1000 = speed * 1000 / 3600;
            recoverPercent = GameBase.toFixed(playerFwdSpeed) / mpsMut1000;
        }

        // speed gauge marks
        if ((player.speed >= player.maxSpeed * 80 / 100 || player.bumpCount > 3) && !raceOver) {
            // The clip is inset by one pixel while the marks are drawn and is reset to the full
            // screen afterwards.
            intersectClip(1, 1, screenWidth2 - 2, screenHeight2 - 2);

            for (int i = 0; i < 5; i++) {
                int x = GameBase.sin(gaugeMarks[i][0])
                        << 4;
                int y = GameBase.cos(gaugeMarks[i][0])
                        << 4;
                int f = Config.gaugeRadius + gaugeMarks[i][1];
                f /= 10;
                // Marks whose angle lies from 624 to 1416 inclusive are drawn in the red-zone
                // colour.
                if (gaugeMarks[i][0] >= 624 && gaugeMarks[i][0] <= 1416) {
                    GameBase.graphics.setColor(redZoneColor);
                } else {
                    GameBase.graphics.setColor(markColor);
                }
                GameBase.graphics.drawLine(Config.gaugeX
                                + GameBase.fromFixed(x
                                * 20),
                        Config.gaugeY + GameBase.fromFixed(y * 20),
                        Config.gaugeX + gaugeOffsetX + GameBase.fromFixed(x * f),
                        Config.gaugeY + GameBase.fromFixed(y * f));
            }
            GameBase.graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    static void insertRacer(Racer m) {
        if (!m.active) {
            return;
        }
        // n is the racer's layer, counted from the first visible segment and wrapped across the
        // map end.
        int n = m.segment - visibleSegments[0];
        if (n < 0) {
            n += mapWidth;
        }

        // Layers 0 to 5 always accept the racer. Layer 6 accepts it only when it is behind the
        // camera's fraction within that segment.
        if ((n < 6 || (n == 6 && m.offset < cameraFraction)) && m.isDrawnAt(n)) {
            // keep each layer's slots sorted by descending offset
            short numOfM = layerSlotCounts[n];
            Racer[] mArr = layerSlots[n];
            // When a layer's slots are full, the racer is not drawn in this frame.
            if (numOfM < mArr.length) {
                int i = 0;
                // Racers with equal offsets go after the ones already present, so the insertion is
                // stable.
                while (i < numOfM && mArr[i].offset >= m.offset) {
                    i++;
                }
                for (int j = numOfM; j > i; j--) {
                    mArr[j] = mArr[j - 1];
                }
                mArr[i] = m;
                layerSlotCounts[n]++;
            }
        }
    }

}
