/**
 * A boulder on the move, in half-tile (8 pixel) steps: direction 2 rolls left, 5 rolls right and
 * 6 falls. Each boulder keeps the tile it covered in tileType and writes it back when it reaches a
 * whole tile. Tile 27 marks the cell it moves into.
 */
public class Conveyor {

	// reference to the game
	public static GameCanvas game;
	// conveyor position in pixels
	public int x;
	public int y;
	// conveyor direction (2, 5 or 6)
	public int direction;
	// the tile that was present before adding the conveyor
	public byte tileType;
	
	public int killCount = 0;
	
	/**
	 * Constructor
	 */
	public Conveyor(int tx, int ty, int dir) {
		// set conveyor x and y coordinates
		x = tx * 16;
		// Pixel position is the tile index times 16, so tile (3, 2) gives (48, 32). Directions 2,
		// 5 and 6 then shift it by half a tile.
		y = ty * 16;
		// set conveyor direction
		direction = dir;
		// get the tile that was present before adding the conveyor
		tileType = game.tileMap[tx][ty];
		// clear the tile at the conveyor location
		game.setTile((byte) 1, tx, ty);
		// add this object to the level objects list
		game.boulders.addElement(this);
		// adjust conveyor x, y and direction
		switch (direction) {
		// Tile 27 goes on the tile the boulder heads into, and the boulder starts half a tile
		// into that move. For tx = 5, x = 72, so the next advance lands on x = 64, which is tile
		// 4.
		case 2:
			// clear the conveyor location and place tile 27
			// beside this conveyor
			game.setTile((byte) 1, tx, ty);
			game.setTile((byte) 27, tx - 1, ty);
			// if a conveyor can be placed above, do it
			tryPlace(tx + 1, ty - 1, 2);
			// adjust the conveyor x coordinate
			x = (tx * 16) - 8;
			break;
		// Mirror of direction 2: tx = 5 gives x = 88, so the next advance lands on tile 6.
		case 5:
			// clear the conveyor location and place tile 27
			// beside this conveyor
			game.setTile((byte) 1, tx, ty);
			game.setTile((byte) 27, tx + 1, ty);
			// if a conveyor can be placed above, do it
			tryPlace(tx - 1, ty - 1, 5);
			// adjust the conveyor x coordinate
			x = (tx * 16) + 8;
			break;
		// Starts half a tile down. A segment is tried above in each of the three directions, so
		// one drop can spawn up to three new segments.
		case 6:
			// clear the conveyor location and place tile 27
			// below this conveyor
			game.setTile((byte) 1, tx, ty);
			game.setTile((byte) 27, tx, ty + 1);
			// if a conveyor can be placed above, do it
			tryPlace(tx, ty - 1, 6);
			// if a conveyor can be placed above, do it
			tryPlace(tx - 1, ty - 1, 5);
			// if a conveyor can be placed above, do it
			tryPlace(tx + 1, ty - 1, 2);
			// adjust the conveyor y coordinate
			y = (ty * 16) + 8;
			break;
		}
	}
	
	/**
	 * Sets a static reference to the currently running game
	 * @param canvas
	 */
	public static void setGame(GameCanvas canvas) {
		// Must be called before any Conveyor is built or canPlace runs, because every method reads
		// the static game.
		game = canvas;
	}
	
	/**
	 * Check whether a conveyor of given direction can be placed at the specified
	 * tile coordinates
	 * @param tx
	 * @param ty
	 * @param dir
	 * @return
	 */
	public static boolean canPlace(int tx, int ty, int dir) {
		// if the tile check fails at the conveyor location, a conveyor
		// cannot be placed there
		if (!game.hasProperty((byte) 3, tx, ty))
			return false;
		// Direction 2 needs its own tile, the tile below, and the left tile and its lower
		// neighbour to pass. Direction 5 mirrors that on the right, and 6 only needs the tile
		// below. Any other direction returns false.
		switch (dir) {
		case 2:
			// toggle tile 26 collision so that it is not part of the check
			game.tileProperties[26][1] = false;
			// test the tiles below and beside the conveyor
			if (game.hasProperty((byte) 4, tx, ty + 1) &&
				game.hasProperty((byte) 1, tx - 1, ty) &&
				game.hasProperty((byte) 1, tx - 1, ty + 1)) {
				// restore tile 26 collision
				game.tileProperties[26][1] = true;
				// return true as the conveyor can be placed
				return true;
			}
			break;
		case 5:
			// toggle tile 26 collision so that it is not part of the check
			game.tileProperties[26][1] = false;
			// test the tiles below and beside the conveyor
			if (game.hasProperty((byte) 4, tx, ty + 1) &&
				game.hasProperty((byte) 1, tx + 1, ty) &&
				game.hasProperty((byte) 1, tx + 1, ty + 1)) {
				// restore tile 26 collision
				game.tileProperties[26][1] = true;
				// return true as the conveyor can be placed
				return true;
			}
			break;
		case 6:
			// toggle tile 26 collision so that it is not part of the check
			game.tileProperties[26][1] = false;
			// test the tile below the conveyor
			if (game.hasProperty((byte) 1, tx, ty + 1)) {
				// restore tile 26 collision
				game.tileProperties[26][1] = true;
				// return true as the conveyor can be placed
				return true;
			}
		}
		// restore tile 26 collision
		game.tileProperties[26][1] = true;
		// return false as the conveyor cannot be placed
		return false;
	}
	
	/**
	 * Try to place a conveyor at given tile coordinates
	 * @param tx
	 * @param ty
	 * @param dir
	 * @return
	 */
	public static boolean tryPlace(int tx, int ty, int dir) {
		// check whether the conveyor can be placed
		if (canPlace(tx, ty, dir)) {
			// create a new conveyor at the given tile coordinates
			new Conveyor(tx, ty, dir);
			// return true as conveyor has been placed
			return true;
		}
		// return false as conveyor could not be placed
		return false;
	}
	
	/**
	 * Called to advance the conveyor position upon the belt
	 */
	public void advance() {
		// determine the conveyor direction
		switch (direction) {
		// A mid-tile segment (x % 16 == 8) only finishes its step, so x = 72 becomes 64. Turning
		// and spawning happen only on whole tiles.
		case 2:
			// check if the conveyor is in the middle of a tile 
			if (x % 16 != 0) {
				// if so, advance the conveyor by half a tile to the left
				x -= 8;
			} else {
				// if the conveyor occupies full tiles, determine the tile
				// coordinates of the conveyor
				int tx = x / 16;
				// tileType is written back before the checks below, because canPlace tests this
				// segment's own tile. Preference order is: drop, keep going left, turn right,
				// otherwise remove.
				int ty = y / 16;
				// clear the tile next to the conveyor if the check passes and the player is not
				// there
				if (game.tileMap[tx + 1][ty] != 26 && game.hasProperty((byte) 1, tx + 1, ty))
					game.setTile((byte) 1, tx + 1, ty);
				// restore the tile that was temporarily replaced
				game.setTile(tileType, tx, ty);
				// attempt to place another conveyor above
				tryPlace(tx + 1, ty - 1, 6);
				// if the tile below passes the check, turn downwards
				if (game.hasProperty((byte) 1, tx, ty + 1)) {
					// place tile 27 below this conveyor
					game.setTile((byte) 1, tx, ty);
					game.setTile((byte) 27, tx, ty + 1);
					// change the conveyor direction to drop
					direction = 6;
					// attempt to place another conveyor above the current one
					tryPlace(tx, ty - 1, 6);
					// attempt to place another conveyor above the current one
					tryPlace(tx - 1, ty - 1, 5);
					// attempt to place another conveyor above the current one
					tryPlace(tx + 1, ty - 1, 2);
					// advance the conveyor by half a tile
					y += 16 / 2;
				// keep moving left if possible
				} else if (canPlace(tx, ty, 2)) {
					// place tile 27 next to this conveyor
					game.setTile((byte) 1, tx, ty);
					game.setTile((byte) 27, tx - 1, ty);
					// Leaves x mid-tile, for example 64 becomes 56, so the next advance completes
					// the step.
					x -= 16 / 2;
					// attempt to place another conveyor above the current one
					tryPlace(tx + 1, ty - 1, 2);
				// otherwise try to move right
				} else if (canPlace(tx, ty, 5)) {
					// place tile 27 next to this conveyor
					game.setTile((byte) 1, tx, ty);
					game.setTile((byte) 27, tx + 1, ty);
					// change the conveyor direction
					direction = 5;
					x += 16 / 2;
					// attempt to place another conveyor above the current one
					tryPlace(tx - 1, ty - 1, 5);
				// if there's nowhere for the conveyor to go, remove it
				} else {
					// The segment is removed after its covered tile has already been written back
					// above.
					game.boulders.removeElement(this);
				}
			}
			break;
		// Mirror of direction 2 with left and right swapped: drop, keep going right, turn left,
		// otherwise remove.
		case 5:
			// check if the conveyor is in the middle of a tile 
			if (x % 16 != 0) {
				// if so, advance the conveyor by half a tile to the right
				x += 8;
			} else {
				// if the conveyor occupies full tiles, determine the tile
				// coordinates of the conveyor
				int tx = x / 16;
				int ty = y / 16;
				// clear the tile next to the conveyor if the check passes and the player is not
				// there
				if (game.tileMap[tx - 1][ty] != 26 && game.hasProperty((byte) 1, tx - 1, ty))
					game.setTile((byte) 1, tx - 1, ty);
				// restore the tile that was temporarily replaced
				game.setTile(tileType, tx, ty);
				// attempt to place another conveyor above
				tryPlace(tx - 1, ty - 1, 6);
				// if the tile below passes the check, turn downwards
				if (game.hasProperty((byte) 1, tx, ty + 1)) {
					// place tile 27 below this conveyor
					game.setTile((byte) 1, tx, ty);
					game.setTile((byte) 27, tx, ty + 1);
					// change the conveyor direction to drop
					direction = 6;
					// attempt to place another conveyor above the current one
					tryPlace(tx, ty - 1, 6);
					// attempt to place another conveyor above the current one
					tryPlace(tx - 1, ty - 1, 5);
					// attempt to place another conveyor above the current one
					tryPlace(tx + 1, ty - 1, 2);
					// advance the conveyor by half a tile
					y += 16 / 2;
				// keep moving right if possible
				} else if (canPlace(tx, ty, 5)) {
					// place tile 27 next to this conveyor
					game.setTile((byte) 1, tx, ty);
					game.setTile((byte) 27, tx + 1, ty);
					x += 16 / 2;
					// attempt to place another conveyor above the current one
					tryPlace(tx - 1, ty - 1, 5);
				// otherwise try to move left
				} else if (canPlace(tx, ty, 2)) {
					// place tile 27 next to this conveyor
					game.setTile((byte) 1, tx, ty);
					game.setTile((byte) 27, tx - 1, ty);
					// change the conveyor direction
					direction = 2;
					x -= 16 / 2;
					// attempt to place another conveyor above the current one
					tryPlace(tx + 1, ty - 1, 2);
				// if there's nowhere for the conveyor to go, remove it
				} else {
					game.boulders.removeElement(this);
				}
			}
			break;
		// Only y is stepped here, and x stays on a whole tile while falling.
		case 6:
			// check if the conveyor is in the middle of a tile 
			if (y % 16 != 0) {
				// if so, advance the conveyor by half a tile down
				y += 8;
			} else {
				// if the conveyor occupies full tiles, determine the tile
				// coordinates of the conveyor
				int tx = x / 16;
				// Besides the property check, tile 26 in tileMap also lets the segment keep dropping.
				// Once the drop stops, turning right is preferred over left.
				int ty = y / 16;
				// clear the tile above the conveyor if the check passes and the player is not there
				if (game.tileMap[tx][ty - 1] != 26 && game.hasProperty((byte) 1, tx, ty - 1))
					game.setTile((byte) 1, tx, ty - 1);
				// restore the tile that was temporarily replaced
				game.setTile(tileType, tx, ty);
				// if the tile below passes the check or is tile 26,
				// keep dropping
				if (game.hasProperty((byte) 1, tx, ty + 1) || game.tileMap[tx][ty + 1] == 26) {
					// place tile 27 below this conveyor
					game.setTile((byte) 1, tx, ty);
					game.setTile((byte) 27, tx, ty + 1);
					// attempt to place another conveyor above the current one
					tryPlace(tx, ty - 1, 6);
					// attempt to place another conveyor above the current one
					tryPlace(tx - 1, ty - 1, 5);
					// attempt to place another conveyor above the current one
					tryPlace(tx + 1, ty - 1, 2);
					// advance the conveyor by half a tile
					y += 16 / 2;
				// otherwise try to move right
				} else if (canPlace(tx, ty, 5)) {
					// place tile 27 next to this conveyor
					game.setTile((byte) 1, tx, ty);
					game.setTile((byte) 27, tx + 1, ty);
					// change the conveyor direction
					direction = 5;
					x += 16 / 2;
					// attempt to place another conveyor above the current one
					tryPlace(tx - 1, ty - 1, 5);
				// otherwise try to move left
				} else if (canPlace(tx, ty, 2)) {
					// place tile 27 next to this conveyor
					game.setTile((byte) 1, tx, ty);
					game.setTile((byte) 27, tx - 1, ty);
					// change the conveyor direction
					direction = 2;
					x -= 16 / 2;
					// attempt to place another conveyor above the current one
					tryPlace(tx + 1, ty - 1, 2);
				// if there's nowhere for the conveyor to go, remove it
				} else {
					game.boulders.removeElement(this);
				}
			}
		}
	}
	
	/**
	 * Whether this obstacle collides with the player
	 * @return
	 */
	public boolean collidesWithPlayer() {
		// only check while the player animation state is 0
		if (game.animState != 0)
			return false;
		// if the bounding boxes do not overlap, there is no collision
		if (y >= (game.playerPos[1] + 16)
				|| (y + 16) <= game.playerPos[1]
				|| x >= (game.playerPos[0] + 16)
				|| (x + 16) <= game.playerPos[0])
			return false;
		// both coordinates overlap, collision is true
		return true;
	}
	
}
