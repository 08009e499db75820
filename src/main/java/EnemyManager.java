/**
 * Fixed pool of enemies. A slot is in use while its active flag is 1 and free at 0. Every loop
 * runs from poolSize-1 down to 1, so slot 0 is never spawned, updated or hit.
 */
public class EnemyManager{
	public static Enemy [] enemies;
	/**
	 * Caps how many pool indices collectHits can queue in one swing. queueTarget writes only
	 * indices 0..maxTargets-1, so the extra element of targetQueue stays unused.
	 */
	public static int maxTargets=30;
	public static int [] targetQueue;
	public static int targetCount=0;

	static {
		// Array elements start as null, so each slot from 1 up must hold an Enemy before any
		// method here runs, because every loop reads enemies[i] fields directly.
		EnemyManager.enemies = new Enemy[Enemy.poolSize];
		EnemyManager.targetQueue = new int[EnemyManager.maxTargets + 1];
	}



	public static final void spawnWalker() {
		// Takes the highest free index, and spawns nothing when slots 1..poolSize-1 are all
		// active. turnX and speed are not set here, so a reused slot keeps whatever values a
		// previous shooter left.
		for(int i = Enemy.poolSize-1; i > 0; i--) {
			if(enemies[i].active == 0) {
				(enemies[i]).active = 1;
				(enemies[i]).health = 10;
				(enemies[i]).x = 240;
				(enemies[i]).y = ImageLoader.randomInt(Enemy.spawnMinY, Enemy.spawnMaxY);
				(enemies[i]).type = ImageLoader.randomInt(0, 1);
				(enemies[i]).facingLeft = ImageLoader.randomInt(0, 1);
				(enemies[i]).frameIndex = ImageLoader.randomInt(0, 1);
				(enemies[i]).stateTimer = 0;
				(enemies[i]).state = 1;
				return;
			}
		}
	}

	public static final void spawnShooter() {
		for(int i = Enemy.poolSize-1; i > 0; i--) {
			if(enemies[i].active == 0) {
				enemies[i].active = 1;
				enemies[i].health = 10;
				enemies[i].x = 240;
				enemies[i].y = ImageLoader.randomInt(Enemy.spawnMinY, Enemy.spawnMaxY);
				enemies[i].type = ImageLoader.randomInt(0, 1);
				enemies[i].frameIndex = ImageLoader.randomInt(2, 4);
				// Only this spawner sets turnX and speed, and it fixes facingLeft at 1 instead of
				// choosing it at random.
				enemies[i].turnX = ImageLoader.randomInt(88, 156);
				enemies[i].speed = ImageLoader.randomInt(1, Enemy.maxSpeed);
				enemies[i].facingLeft = 1;
				enemies[i].stateTimer = 0;
				enemies[i].state = 3;
				return;
			}
		}
	}

	/**
	 * Only the flags are cleared; the other fields remain until the next spawn into that slot
	 * overwrites them.
	 */
	public static final void deactivateAll() {
		for(int i = Enemy.poolSize-1; i > 0; i--) {
			(enemies[i]).active = 0;
		}
	}

	/**
	 * Sets state 4 on each slot from 1 up but leaves active unchanged, so active enemies keep
	 * being updated and drawn.
	 */
	public static final void killAll() {
		for(int i = Enemy.poolSize-1; i > 0; i--) {
			(enemies[i]).state = 4;
		}
	}

	public static final void checkHits(int baseY) {
		for(int i = Enemy.poolSize-1; i > 0; i--) {
			// This method and updateBelowCar split active enemies at baseY + 90, so calling both
			// updates and draws each enemy exactly once. The two Hero.y methods below split the
			// same way.
			if((enemies[i]).active == 1 && (enemies[i]).y <= baseY + 90) {
				(enemies[i]).updateIdle();
				(enemies[i]).draw();
				// The car box starts 60 and 45 pixels past carX and carY and measures 85 by 35.
				// The enemy box is 20 by 10, centred on x and ending at y.
				if(intersects(GameScreen.carX + 60, GameScreen.carY + 45, 85, 35, (enemies[i]).x - 10, (enemies[i]).y - 10, 20, 10)) {
					Effects.updateTiles();
					GameScreen.recoilFrames = 3;
					GameScreen.carSpeed = 6;
					(enemies[i]).active = 0;
					Effects.spawn((enemies[i]).x - 10, (enemies[i]).y - 30, 0);
					Effects.spawn((enemies[i]).x, (enemies[i]).y - 10,  (enemies[i]).type, 0);
					Effects.spawn((enemies[i]).x, (enemies[i]).y - 10,  (enemies[i]).type, 1);
					Effects.spawn((enemies[i]).x, (enemies[i]).y - 10,  (enemies[i]).type, 2);
					GameScreen.addScore();
				}
			}
		}
	}

	public static final void updateBelowCar(int baseY) {
		for(int i = Enemy.poolSize-1; i > 0; i--) {
			if((enemies[i]).active == 1 && (enemies[i]).y > baseY + 90) {
				(enemies[i]).updateIdle();
				(enemies[i]).draw();
			}
		}
	}

	public static final void updateAboveHero() {
		for(int i = Enemy.poolSize-1; i > 0; i--) {
			if((enemies[i]).active == 1 && (enemies[i]).y <= Hero.y) {
				(enemies[i]).updateAi();
				(enemies[i]).draw();
			}
		}
	}

	public static final void updateBelowHero() {
		for(int i = Enemy.poolSize-1; i > 0; i--) {
			if((enemies[i]).active == 1 && (enemies[i]).y > Hero.y) {
				(enemies[i]).updateAi();
				(enemies[i]).draw();
			}
		}
	}

	// 击退英雄朝向上最近的一个敌人并扣血
	public static final void hitNearest(int damage) {
		// target stays -1 when nothing is in reach, and then nothing is hit. nearestX starts at
		// the screen edge the hero faces, so the first enemy found in the strip becomes the first
		// candidate.
		int target = -1;
		int nearestX;
		if(Hero.facing == 1) {
			nearestX = 240;
		} else {
			nearestX = 0;
		}

		for(int i = Enemy.poolSize-1; i > 0; i--) {
			if((enemies[i]).active == 1) {
				if(Hero.facing == 1) {
					if(intersects(Hero.x + 10, Hero.y - 53, 176, 10, (enemies[i]).x - 10, (enemies[i]).y - 50, 20, 40)) {
						// Facing right, the nearest enemy has the smallest x. Example: enemies at
						// x 120 and 90, both in the strip, give 120 first (below 240), then 90
						// (below 120), so 90 is hit.
						if((enemies[i]).x < nearestX) {
							nearestX = (enemies[i]).x;
							target = i;
						}
					}
				} else if(intersects(0, Hero.y - 53, Hero.x - 10, 10, (enemies[i]).x - 10, (enemies[i]).y - 50, 20, 40)) {
					if((enemies[i]).x > nearestX) {
						nearestX = (enemies[i]).x;
						target = i;
					}
				}
			}
		}

		// The enemy is pushed 15 pixels away from the hero, and the damage and the type 1 effect
		// then apply at its new position.
		if(target >= 0) {
			if(Hero.facing == 1) {
				(enemies[target]).x += 15;
			} else {
				(enemies[target]).x -= 15;
			}

			(enemies[target]).health -= damage;
			Effects.spawn((enemies[target]).x - 8, (enemies[target]).y - 30, 1);
		}

	}

	// 收集攻击范围内的敌人，排序后击退其中最多3个
	public static final void collectHits(int damage) {
		// Resetting the count makes the queue hold only the enemies found in this swing.
		targetCount = 0;

		for(int i = Enemy.poolSize-1; i > 0; i--) {
			if((enemies[i]).active == 1) {
				if(Hero.facing == 1) {
					// This strip is 70 pixels tall, starting at Hero.y-65, compared with the 10
					// pixel strip that hitNearest uses.
					if(intersects(Hero.x + 10, Hero.y - 65, 176, 70, (enemies[i]).x - 10, (enemies[i]).y - 50, 20, 40)) {
						queueTarget(i);
					}
				} else if(intersects(0, Hero.y - 65, Hero.x - 10, 70, (enemies[i]).x - 10, (enemies[i]).y - 50, 20, 40)) {
					queueTarget(i);
				}
			}
		}

		// Sorting must come first because hitQueued takes its targets from the end of the queue.
		sortQueue();
		hitQueued(damage);
	}

	private static final void queueTarget(int index) {
		// Once maxTargets indices are queued, later ones are dropped. The scan runs from the
		// highest index down, so the highest indices in reach are the ones kept.
		if(targetCount < maxTargets) {
			targetQueue[targetCount] = index;
			++targetCount;
		}

	}

	// 朝右时按x坐标排序，使最近的敌人排在队列末尾
	private static final void sortQueue() {
		// Facing left, the queue keeps scan order, which is descending pool index. Facing right,
		// each pass moves the smallest x below 240 among 0..i to slot i, so the nearest enemy ends
		// up last; with none below 240, slot i keeps its entry.
		int swap = 0;
		int minIndex = 0;

		for(int i = targetCount - 1; i > -1; i--) {
			if(Hero.facing != 1) {
				break;
			}

			// Example: a queue holding x 100 then x 50 finds 50 at j=1 when i=1, so it stays in
			// place; i=0 then keeps 100, leaving 50 last.
			int minX = 240;
			minIndex = i;

			for(int j = i; j > -1; --j) {
				if((enemies[targetQueue[j]]).x < minX) {
					minX = (enemies[targetQueue[j]]).x;
					minIndex = j;
				}
			}

			swap = targetQueue[i];
			targetQueue[i] = targetQueue[minIndex];
			targetQueue[minIndex] = swap;
		}

	}

	private static final void hitQueued(int damage) {
		int count = 0;
		// Walks backward from the last queued target and stops after three hits or at the front of
		// the queue. Example: five targets hit indices 4, 3 and 2; an empty queue starts at -1 and
		// returns at once.
		int index = targetCount - 1;

		while(true) {
			if(index > -1) {
				++count;
				if(Hero.facing == 1) {
					(enemies[targetQueue[index]]).x += 22;
				} else {
					(enemies[targetQueue[index]]).x -= 22;
				}

				(enemies[targetQueue[index]]).health -= damage;
				Effects.spawn((enemies[targetQueue[index]]).x - 8, (enemies[targetQueue[index]]).y - 30, 1);
				if(count != 3) {
					--index;
					continue;
				}
			}

			return;
		}
	}

	public static final boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		// Edges are inclusive, so boxes that only touch count as overlapping. Example: a at x 0
		// with width 10 and b at x 10 give 10 >= 10, which is true.
		return by + bh < ay?false:(ay + ah < by?false:(bx + bw < ax?false:ax + aw >= bx));
	}
}
