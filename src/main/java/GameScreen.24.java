import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] lookupTable;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageData = new byte[90005];
    private static int dataLength = 0;
    private static int count;
    private static int selected = -1;
    private static int scroll;
    private static int limit;
    private static int total;
    private static int cursor;
    private static int mode;
    private static int phase;
    private static int timer;
    private static String text;
    private static short[] shortTable = new short[80];
    private static int stage;
    private static boolean enabled;
    private static boolean visible;
    private static boolean soundOn;
    private static boolean active;
    private static boolean ready;
    private static SaveData saveData;
    private static boolean loaded;
    private static boolean running;
    private static boolean dirty;
    private static int homeNode;
    private static int nodeCount;
    private static int[] candidateNodes;
    private static Unit[] units;
    private static Link[] links;
    private static boolean[] skipAgent;
    private static int nearestAgent;
    private static int bestNode;
    private static int bestCost;
    private static int[] searchBuffer;
    private static int searchLength;
    private static int searchResult;
    private static int searchCost;
    private static boolean[] visited;
    private static int[] offsetsX;
    private static int[] offsetsY;
    private static int[] emitters;
    private static int[] pathLengths;
    private static int[] paths;
    private static Actor[] actors;
    private static int actorCount;
    private static int tick;
    private static boolean[] agentClaimed;
    private static int[] routeBuffer;
    private static int agentCount;
    private static int bonusCount;
    private static Agent[] agents;
    private static int firstHome;
    private static int secondHome;
    private static boolean usingSecondHome;
    private static boolean gridEnabled;
    private static int jitterRange;
    private static int jitterOffset;
    private static int cellShift;
    private static int gridWidth;
    private static int gridHeight;
    private static int[] grid;
    private static int clock;
    private static int requiredActors;
    private static int levelIndex;
    private static boolean allHome;
    private static boolean allLost;
    private static boolean allFinished;
    private static boolean linkTriggered;
    private static boolean lostEffect;

    // Picks the next node or agent an actor heads for and returns the length of its path.
    private static int chooseTarget(int actor) {
        int oldNode = actors[actor].targetNode;
        int oldAgent = actors[actor].targetAgent;
        // Paths are stored in rows of 100 ints, indexed as pathRow*100 + step. A -1 entry means
        // the actor is not standing on a node.
        if (actors[actor].step != -1 && paths[actors[actor].pathRow * 100 + actors[actor].step] != -1) {
            boolean keepMoving = true;
            boolean agentLeft = false;
            boolean chasing = false;
            int node = paths[actors[actor].pathRow * 100 + actors[actor].step];
            // Computed before the agent searches below, which reuse the shared search state.
            boolean reachesHome = findPath(node, homeNode);
            if (oldAgent != -1) {
                // Mask every agent but the one already targeted, so the findPath(node, -1) below
                // tests only whether that agent is still reachable.
                for (int i = 0; i < agentCount; i++) {
                    if (i != oldAgent) {
                        skipAgent[i] = true;
                    } else {
                        skipAgent[i] = false;
                    }
                }
                if (findPath(node, -1)) {
                    actors[actor].targetNode = -1;
                    chasing = true;
                    keepMoving = false;
                } else {
                    actors[actor].targetAgent = -1;
                    chasing = false;
                }
            }
            // Carriers only look for a new agent when a single actor is required.
            if (!chasing && (!actors[actor].canCarry || requiredActors == 1)) {
                for (int i = 0; i < agentCount; i++) {
                    skipAgent[i] = agentClaimed[i] || agents[i].taken;
                    if (!agentClaimed[i] && !agents[i].taken) {
                        agentLeft = true;
                    }
                }
                if (agentLeft && findPath(node, -1)) {
                    searchAgents(node, -1, null, 0, null, 0);
                    if (nearestAgent >= 0) {
                        actors[actor].targetNode = -1;
                        actors[actor].targetAgent = nearestAgent;
                        // The claim hides this agent from the other actors' searches until it is
                        // released below.
                        agentClaimed[actors[actor].targetAgent] = true;
                        keepMoving = false;
                    }
                }
                // Cleared so that later searches see every agent again.
                for (int i = 0; i < agentCount; i++) {
                    skipAgent[i] = false;
                }
            }
            if (keepMoving) {
                if (reachesHome) {
                    actors[actor].targetNode = homeNode;
                    actors[actor].targetAgent = -1;
                } else {
                    if (actor == 0) {
                        boolean switched;
                        // Only actor 0 toggles the home node, and only while no actor is home yet.
                        // With a single home the home node is just reset to firstHome.
                        if (countHome() == 0 && firstHome != -1) {
                            if (secondHome != -1) {
                                if (homeNode == firstHome) {
                                    homeNode = secondHome;
                                } else {
                                    homeNode = firstHome;
                                }
                                updateHome();
                                usingSecondHome = homeNode == secondHome;
                                switched = true;
                            } else {
                                homeNode = firstHome;
                                switched = false;
                            }
                        } else {
                            switched = false;
                        }
                        if (switched) {
                            actors[actor].routeReady = false;
                        }
                        actors[actor].targetNode = homeNode;
                    }
                    boolean reachesTarget = findPath(paths[actors[actor].pathRow * 100 + actors[actor].step], actors[actor].targetNode);
                    int goal;
                    if (actors[actor].step == -1) {
                        goal = -1;
                    } else {
                        int start = paths[actors[actor].pathRow * 100 + actors[actor].step];
                        searchBuffer = routeBuffer;
                        searchLength = 0;
                        searchResult = -1;
                        searchCost = Integer.MAX_VALUE;
                        resetSearch();
                        for (int i = 0; i < nodeCount; i++) {
                            visited[i] = false;
                        }
                        bestNode = -2;
                        bestCost = Integer.MAX_VALUE;
                        search(start, homeNode, visited, 0);
                        searchBuffer = null;
                        int result;
                        if ((result = searchResult) < 0) {
                            int current;
                            if ((current = paths[actors[actor].pathRow * 100 + actors[actor].step]) != -1 && !units[current].removed) {
                                findPath(current, homeNode);
                                // If the search found nothing, fall back to findPath's best node,
                                // else stay on the current node.
                                goal = bestNode >= 0 ? bestNode : paths[actors[actor].pathRow * 100 + actors[actor].step];
                            } else {
                                goal = current;
                            }
                        } else {
                            goal = result;
                        }
                    }
                    // Rebuild the goal only when the current target is unreachable, the goal
                    // changed, or the node has more than one link. Otherwise the last choice
                    // stands.
                    if (!reachesTarget || goal != actors[actor].lastGoal || nodeDegree(node) > 1) {
                        actors[actor].lastGoal = goal;
                        int target = goal;
                        boolean moved = true;
                        // Spread actors over free nodes near the goal.
                        for (int tries = 15; tries > 0; tries--) {
                            int occupants = 0;
                            for (int j = 0; j < actorCount; j++) {
                                if (actors[j].targetNode == target) {
                                    occupants++;
                                }
                            }
                            // Stop once no actor targets this node, this actor included. The loop
                            // also needs the last candidate to have been reachable. moved starts
                            // true, so a free goal is kept as is.
                            if (occupants <= 0 && moved) {
                                break;
                            }
                            int goalX = units[goal].x;
                            int goalY = units[goal].y;
                            // The seed mixes try, goal and actor, so different actors and attempts
                            // pick different nodes, yet the same inputs always pick the same one.
                            // For example, try 15, goal 2, actor 1 gives 15 + 30 + 2100 = 2145.
                            int seed = tries + goal * 15 + actor * 140 * 15;
                            int candidates = 0;
                            for (int j = 0; j < nodeCount; j++) {
                                if (!units[j].removed) {
                                    // Coordinates are shifted right by 10 before squaring. The
                                    // test therefore keeps nodes under 100 whole units from the
                                    // goal (100*100 = 10000), and the smaller values keep the
                                    // squares small.
                                    int dx = goalX - units[j].x >> 10;
                                    int dy = goalY - units[j].y >> 10;
                                    if (dx * dx + dy * dy < 10000) {
                                        candidateNodes[candidates++] = j;
                                    }
                                }
                            }
                            int candidate = candidates == 0 ? -1 : candidateNodes[hash(seed) % candidates];
                            moved = false;
                            // A candidate is accepted only if it can be reached from the goal.
                            if (candidate != -1 && (moved = findPath(goal, candidate))) {
                                target = candidate;
                            }
                        }
                        actors[actor].targetNode = target;
                        actors[actor].targetAgent = -1;
                    }
                }
            }
            // Release the old claim whenever the actor stops targeting that agent.
            if (actors[actor].targetAgent != oldAgent && oldAgent != -1) {
                agentClaimed[oldAgent] = false;
            }
            // Any change of target forces the route to be rebuilt.
            if (actors[actor].targetNode != oldNode || actors[actor].targetAgent != oldAgent) {
                actors[actor].routeReady = false;
            }
            return pathLengths[actors[actor].pathRow];
        }
        // Off the path: look for the closest reachable node.
        int x = actors[actor].x;
        int y = actors[actor].y;
        int best = -1;
        // 22500 is 150 squared, the same radius used in the nearestNode fallback below.
        int bestDistance = 22500;
        for (int i = 0; i < nodeCount; i++) {
            if (!units[i].removed) {
                int nodeX = units[i].x;
                int nodeY = units[i].y;
                int dx = x - nodeX >> 10;
                int dy = y - nodeY >> 10;
                int distance;
                // A node counts as reachable by a clear straight line, or by an L-shaped route
                // going vertical-then-horizontal or horizontal-then-vertical.
                if ((distance = dx * dx + dy * dy) < bestDistance && (obstaclesBetween(x, y, nodeX, nodeY, false) == 0
                        || obstaclesBetween(x, y, x, nodeY, false) == 0 && obstaclesBetween(x, nodeY, nodeX, nodeY, false) == 0
                        || obstaclesBetween(x, y, nodeX, y, false) == 0 && obstaclesBetween(nodeX, y, nodeX, nodeY, false) == 0)) {
                    best = i;
                    bestDistance = distance;
                }
            }
        }
        if (best != -1) {
            actors[actor].targetNode = best;
            actors[actor].targetAgent = -1;
            // Build a two-entry path: -1 as an off-node start, then the chosen node. With step 0,
            // the next node is the target.
            paths[actors[actor].pathRow * 100] = -1;
            paths[actors[actor].pathRow * 100 + 1] = best;
            pathLengths[actors[actor].pathRow] = 2;
            actors[actor].step = 0;
            actors[actor].progress = 0;
            actors[actor].routeReady = true;
            return 1;
        }
        int nearest;
        if ((nearest = nearestNode(actors[actor].x, actors[actor].y, 150)) != -1) {
            actors[actor].targetNode = nearest;
            actors[actor].targetAgent = -1;
            paths[actors[actor].pathRow * 100] = -1;
            paths[actors[actor].pathRow * 100 + 1] = nearest;
            pathLengths[actors[actor].pathRow] = 2;
            actors[actor].step = 0;
            actors[actor].progress = 0;
            actors[actor].routeReady = true;
            setState(actor, 0);
            return 1;
        }
        // No node is reachable at all: state 5, no target, and a return of 0.
        setState(actor, 5);
        actors[actor].targetNode = -1;
        actors[actor].targetAgent = -1;
        return 0;
    }

    private static int countHome() {
        int home = 0;
        // Only the first five actors are counted.
        for (int i = 0; i < 5; i++) {
            if (actors[i].state == 4) {
                home++;
            }
        }
        return home;
    }

    private static void setState(int actor, int state) {
        Actor current;
        int previous = (current = actors[actor]).state;
        // Returning on an unchanged state means every block below runs only on a real transition.
        if (state == previous) {
            return;
        }
        if (state == 1 && previous != 1) {
            chooseTarget(actor);
            if (current.targetNode == -1 && current.targetAgent == -1) {
                // chooseTarget may already have set state 5. The actor drops to state 0 only if it
                // did not.
                if (actors[actor].state != 5) {
                    state = 0;
                    setState(actor, 0);
                }
            } else if (current.step < pathLengths[current.pathRow] - 1 && !units[paths[current.pathRow * 100 + current.step + 1]].removed) {
                current.failures = 0;
                current.progress = 0;
                current.lastProgress = 0;
                int segment = current.pathRow * 100 + current.step;
                if (current.step != -1 && paths[segment] != -1) {
                    current.fromX = nodeX(actor, paths[segment]);
                    current.fromY = nodeY(actor, paths[segment]);
                    current.x = nodeX(actor, paths[segment + 1]);
                    current.y = nodeY(actor, paths[segment + 1]);
                    nudgeNode(paths[segment], 3 * current.x - current.fromX >> 7, 3 * current.y - current.fromY >> 7);
                } else {
                    current.fromX = current.x;
                    current.fromY = current.y;
                    current.x = nodeX(actor, paths[segment + 1]);
                    current.y = nodeY(actor, paths[segment + 1]);
                }
            } else {
                state = 0;
                current.routeReady = false;
                current.failures++;
                setState(actor, 0);
                if ((random() & 0xff) < 128 && soundOn) {
                    playSound(1058 + (random() & 1), false);
                }
            }
        }
        if (state == 6 && previous != 6) {
            if (current.y >= 0 && !current.alternateDeath) {
                burst(current.x, current.y, 16);
            }
            allLost = true;
            // Fewer than five actors never counts as all lost.
            if (actorCount < 5) {
                allLost = false;
            } else {
                for (int i = 0; allLost && i < actorCount; i++) {
                    if (i != actor && actors[i].state != 6) {
                        allLost = false;
                    }
                }
            }
            if (soundOn) {
                playSound(1076, false);
            }
        }
        if (state == 4) {
            allHome = true;
            // allHome needs at least requiredActors actors, all of them in state 4.
            if (actorCount < requiredActors) {
                allHome = false;
            } else {
                for (int i = 0; allHome && i < actorCount; i++) {
                    if (i != actor && actors[i].state != 4) {
                        allHome = false;
                    }
                }
            }
            if (soundOn) {
                playSound(1053 + random() % 3, false);
            }
            // Step -1 marks the actor as off the path. The actor is snapped onto the home node.
            actors[actor].step = -1;
            actors[actor].x = actors[actor].fromX = units[homeNode].x;
            actors[actor].y = actors[actor].fromY = units[homeNode].y;
        }
        if (state == 4 || state == 6) {
            allFinished = true;
            if (actorCount < 5) {
                allFinished = false;
            } else {
                for (int i = 0; allFinished && i < actorCount; i++) {
                    if (i != actor && actors[i].state != 6 && actors[i].state != 4) {
                        allFinished = false;
                    }
                }
            }
        }
        int index;
        // The index check keeps step -1 on row 0 from reading paths[-1].
        if (state == 0 && previous != 0 && current.step != 1 && (index = current.pathRow * 100 + current.step) != -1) {
            if (paths[index] != -1 && previous == 1) {
                nudgeNode(paths[index], 3 * current.fromX - current.x >> 7, 3 * current.fromY - current.y >> 7);
            }
            int startX = current.fromX;
            int endX = current.x;
            if (paths[index] != -1) {
                startX = nodeX(actor, paths[index]);
            }
            if (current.step < pathLengths[current.pathRow] - 1 && paths[index + 1] != -1) {
                endX = nodeX(actor, paths[index + 1]);
            }
            current.facingRight = endX - startX > 0;
        }
        if (state == 6 && previous != 6) {
            lostEffect = true;
            spawnParticles(current.alternateDeath ? 3 : 1, (byte) 25, -1, current.x, current.y);
        }
        // Entering state 5 freezes the actor where it was drawn. The slot index is read before
        // step is cleared, so the interpolation still uses the segment the actor was on. The y
        // term adds an arc of 240*(p - p*p/1024): with progress 512 that is 240*256 = 61440, and
        // it is zero at progress 0 and 1024.
        if (state == 5 && previous != 5) {
            int progress = current.progress;
            int lastProgress = current.lastProgress;
            int slot = current.pathRow * 100 + current.step;
            current.step = -1;
            if (previous == 1 && current.step < pathLengths[current.pathRow] - 1) {
                Unit next = units[paths[slot + 1]];
                current.x = current.fromX + (next.x - current.fromX >> 10) * progress;
                current.y = current.fromY + (next.y - current.fromY >> 10) * progress + 240 * (progress - (progress * progress >> 10));
                current.fromX += (next.x - current.fromX >> 10) * lastProgress;
                current.fromY = current.fromY + (next.y - current.fromY >> 10) * lastProgress + 240 * (lastProgress - (lastProgress * lastProgress >> 10));
            } else if (current.step != -1 && paths[slot] != -1) {
                Unit node = units[paths[slot]];
                current.x = node.x;
                current.y = node.y;
                current.fromX = node.prevX;
                current.fromY = node.prevY;
            }
            current.progress = 0;
        }
        // A carrying actor drops its agent at its own drawn position and stamps it with the clock.
        if (state == 8 && previous != 8 && current.canCarry) {
            int carried = -1;
            for (int i = 0; i < agentCount; i++) {
                if (agents[i].carried && agents[i].carrier == actor) {
                    carried = i;
                    break;
                }
            }
            agents[carried].x = actorX(actor);
            agents[carried].y = actorY(actor);
            agents[carried].timestamp = clock;
        }
        // The state is written last, so every check above compares against the previous state.
        current.state = state;
        current.stateTick = tick;
    }

    private static int actorX(int actor) {
        int node;
        if ((node = currentNode(actor)) != -1) {
            int x = nodeX(actor, node);
            if (actors[actor].state != 1) {
                return x;
            }
            // Progress is a 0..1024 fraction. With x = 0, next = 10240 and progress 512, the
            // result is 10 * 512 = 5120.
            return x + (nodeX(actor, nextNode(actor)) - x >> 10) * actors[actor].progress;
        }
        return actors[actor].x;
    }

    private static int actorY(int actor) {
        int node;
        if ((node = currentNode(actor)) != -1) {
            int y = nodeY(actor, node);
            if (actors[actor].state != 1) {
                return y;
            }
            int nextY = nodeY(actor, nextNode(actor));
            if (!isStraightMove(actor)) {
                // Non-straight moves add the same arc as the state-5 freeze, so the drawn position
                // and the frozen position match.
                return y + (nextY - y >> 10) * actors[actor].progress + 240 * (actors[actor].progress - (actors[actor].progress * actors[actor].progress >> 10));
            }
            return y + (nextY - y >> 10) * actors[actor].progress;
        }
        return actors[actor].y;
    }

    // Node position shifted by a per-actor offset.
    private static int nodeX(int actor, int node) {
        // jitterRange must be a power of two for the mask to give 0..jitterRange-1. The offset
        // depends only on the actor, so every node is shifted the same way for that actor.
        return units[node].x + (hash((actor + 100) * 67) & jitterRange - 1) - jitterOffset;
    }

    private static int nodeY(int actor, int node) {
        // The y offset only moves upward, over a quarter of jitterRange. For example, jitterRange
        // 16 gives 0..3.
        return units[node].y - (hash((actor + 200) * 67) & (jitterRange >> 2) - 1);
    }

    // Sets or clears the agent's bit in the grid cells around it.
    private static void markGrid(int agent, boolean clear) {
        if (gridEnabled) {
            int cellX = agents[agent].x >> cellShift;
            int cellY = agents[agent].y >> cellShift;
            // The 3x3 block of cells around the agent, clipped to the grid edges.
            int minX = cellX > 0 ? cellX - 1 : 0;
            int maxX = cellX < gridWidth - 1 ? cellX + 1 : gridWidth - 1;
            int minY = cellY > 0 ? cellY - 1 : 0;
            int maxY = cellY < gridHeight - 1 ? cellY + 1 : gridHeight - 1;
            // Each agent owns bit agent+16 of a grid cell (+ binds tighter than <<). Agent indexes
            // must therefore stay below 16.
            int mask = 1 << agent + 16;
            for (int column = minX; column <= maxX; column++) {
                for (int row = minY; row <= maxY; row++) {
                    int cell = row * gridWidth + column;
                    if (clear) {
                        grid[cell] &= ~mask;
                    } else {
                        grid[cell] |= mask;
                    }
                }
            }
        }
    }

    private static void attachToLink(int agent, int link, int x, int y) {
        // Agents with link -2, and bonus agents, are never attached.
        if (agents[agent].link != -2 && !agents[agent].bonus) {
            // The grid bits are cleared because a linked agent no longer occupies free space.
            markGrid(agent, true);
            agents[agent].link = link;
            int dx = x - units[links[link].anchor].x >> 5;
            int dy = y - units[links[link].anchor].y >> 5;
            int position = sqrt((dx * dx + dy * dy) / (links[link].length >> 5) << 5);
            agents[agent].linkPos = position;
            agents[agent].timestamp = clock;
            agents[agent].linkStep = 0;
            // Take the first free emitter slot (5 ints per slot).
            int emitter = -1;
            int offset = 0;
            for (int slot = 0; slot < 8; slot++, offset += 5) {
                if (emitters[offset] < 0) {
                    emitters[offset] = 19;
                    emitters[offset + 1] = agent;
                    emitters[offset + 4] = 4000;
                    emitter = slot;
                    break;
                }
            }
            for (int i = 0; i < 8; i++) {
                spawnParticles(1, (byte) 19, emitter, x, y);
            }
            linkTriggered = true;
        }
    }

    private static boolean catchAgent(int agent, int actor) {
        // Only unlinked agents have grid bits to clear.
        if (agents[agent].link == -1) {
            markGrid(agent, true);
        }
        agents[agent].taken = true;
        // Actor -1 marks the agent as taken without a carrier.
        agents[agent].carried = actor != -1;
        agents[agent].carrier = actor;
        if (actor != -1) {
            agents[agent].timestamp = clock;
            if (agents[agent].bonus) {
                // A bonus is recorded per level as bit levelIndex and saved at once. The level
                // then ends.
                saveData.bonusMask |= 1 << levelIndex;
                saveProgress();
                if (soundOn) {
                    playSound(1069, false);
                }
                setScreen(7);
                setFinished(true);
            } else {
                int x = agents[agent].x;
                int y = agents[agent].y;
                if (soundOn) {
                    playSound(1090, false);
                }
                for (int i = 0; i < 8; i++) {
                    spawnParticles(1, (byte) 26, -1, x, y);
                }
                if ((random() & 0xff) < 128 && soundOn) {
                    playSound(1064 + (random() & 3), false);
                }
            }
        }
        // Returns false for bonus agents.
        return !agents[agent].bonus;
    }

    private static void addAgent(int x, int y, boolean bonus) {
        if (bonus) {
            // A bonus already collected on this level is not spawned again.
            if ((saveData.bonusMask & 1 << levelIndex) != 0) {
                return;
            }
            bonusCount++;
        }
        int slot = agentCount;
        // Reuse the first taken slot. The count grows only when appending at the end.
        for (int i = 0; i < agentCount; i++) {
            if (agents[i].taken) {
                slot = i;
                break;
            }
        }
        agents[slot].bonus = bonus;
        agents[slot].x = x;
        agents[slot].y = y;
        agents[slot].prevX = x;
        agents[slot].prevY = y;
        agents[slot].startX = x;
        agents[slot].startY = y;
        agents[slot].link = -1;
        agents[slot].taken = false;
        agents[slot].carried = false;
        markGrid(slot, false);
        if (slot == agentCount) {
            agentCount++;
        }
    }
}
