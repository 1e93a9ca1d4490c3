/*
 * Runs one round of a scope-aiming shooting game. resetLevel restores the ammo table, stats and
 * timers, and loads targets and pickups from spawn tables chosen by mode, selectedLevel and
 * selectedDifficulty. update runs once per tick: it moves timers, applies aim jitter, counts
 * finished targets, advances waves and levels, consumes rounds and moves the aim. paint draws the
 * backdrop, scope, targets, HUD and hold messages, and also steps target animation. handleAction
 * turns key codes into shots, movement flags, grenades, weapon switches and zoom. State is shared
 * through inherited fields and SniperCanvas statics, so resetLevel must run before update or paint
 * read activeIndices or targets.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameEngine extends GameState{
	
	// state variables
	Random random;
	
	// game variables
	public static int [][]ammo = {
		{4, 3, 1, 0},
		{4, 4, 2, 0},
		{4, 5, 3, 0},
		{4, 5, 4, 0},
		{6, 6, 4, 0},
		{6, 7, 6, 0},
		{6, 9, 9, 0}
	}; // {primaryAmmo, primaryClips, grenades, emptyFlag}
	/**
	 * Counts bought weapons while resetLevel builds activeIndices, and is then reset to 0. In mode
	 * 1 it counts bought weapons flagged as empty, and the mission fails when it equals
	 * activeIndices.length.
	 */
	byte activeCount;
	/**
	 * Ids of the weapons marked bought in SniperCanvas.weaponBought, in ascending order, rebuilt
	 * by resetLevel; update uses it for the weapon cycle and the all-weapons-empty check.
	 */
	byte []activeIndices;
	/**
	 * Write cursor used while filling activeIndices; after resetLevel it equals the number of
	 * bought weapons, and drawHud picks the zoomed depot icon at fillIndex + 1.
	 */
	byte fillIndex;
	/**
	 * Source rectangles drawn from sheet 56: the first four are the icons of the bottom-bar blocks
	 * and the fifth is the small icon placed after each one; the third value of each row is the
	 * width used to place the next item.
	 */
	byte [][]hudRects = {
		{0,1,7,15},
		{7,1,17,15},
		{24,0,17,17},
		{41,1,15,15},
		{56,3,11,11}
	};
	/**
	 * Indexed by messageIndex, which setTimer stores; paint then maps the index to a state change
	 * when the hold ends.
	 */
	String []hitMessages = {
		"Time out",
		"You dead",
		"Next spot",
		"Passed",
		"Mission Completed",
		"Mission Failed"
	};
	/**
	 * Set by the star key and cleared by update once the weapon has been switched; it stays set
	 * while no other bought weapon exists.
	 */
	boolean nextTargetPending = false;
	
	// constructor
	public GameEngine(){
		random = new Random();
	}
	
	// exposed functions
	
	// timers
	public void resetTimers(){
		// Called on every headshot. paint counts flashTimer down and raises flashStep each frame
		// until the step passes 4.
		flashTimer = 10;
		flashStep = 0;
	}
	
	// penalties
	public void addHostagePenalty(){
		// paint decrements toastTimer every frame, so this restarts a ten-frame window.
		toastTimer = 10;
	}
	
	// loading functions
	public void loadTargets(){
		// target spawning
		targets = null;
		// selectedDifficulty is the wave index within the level, because update increments it when
		// a wave is cleared. Mode 1 levels 0, 3 and 9, unlisted mode 2 levels and other modes
		// leave targets null.
		switch(mode){
			case 0:
			{
				// One SaveData is built for each spawn entry of the current wave.
				targets = new SaveData[targetSpawns[selectedLevel][selectedDifficulty].length];
				for(int i = 0; i < targets.length; i++)
					targets[i] = new SaveData(targetSpawns[selectedLevel][selectedDifficulty][i]);
			}
			break;
			case 1:
				switch(selectedLevel){
					case 0:
					case 3:
					case 9:
					break;
					default:
					{
						targets = new SaveData[hostageSpawns[selectedLevel][selectedDifficulty].length];
						for(int i = 0; i < targets.length; i++)
							targets[i] = new SaveData(hostageSpawns[selectedLevel][selectedDifficulty][i]);
					}
					break;
				}
			break;
			case 2:
				switch(selectedLevel){
					case 0:
					case 2:
					case 3:
					case 5:
					case 6:
					case 8:
					{
						targets = new SaveData[waveSpawns[selectedLevel][selectedDifficulty].length];
						for(int i = 0; i < targets.length; i++)
							targets[i] = new SaveData(waveSpawns[selectedLevel][selectedDifficulty][i]);
					}
					break;
					default:
					break;
				}
			break;
			default:
			break;
		}
		// targets placed off the map count as already failed
		if((mode == 1 || mode == 2) && targets != null){
			// A target marked state 2 here is counted as done by update on its next tick, so an
			// off-map spawn completes itself. For example posX 150 is past 140, so its health
			// drops by one and it is marked 2. Mode 1 level 10 skips only the vertical test.
			for(int i = 0; i < targets.length; i++){
				if(mode == 1 && selectedLevel == 10){}
				else if(targets[i].posY > 172 && targets[i].targetState != 2 && targets[i].targetState != 15){
					targets[i].health--;
					targets[i].targetState = 2;
				}
				if(targets[i].posX > 140 && targets[i].targetState != 2 && targets[i].targetState != 15){
					targets[i].health--;
					targets[i].targetState = 2;
				}
			}
		}
	}
	/**
	 * Only mode 1 on the listed levels assigns pickups; in every other case the array keeps
	 * whatever it held before.
	 */
	public void loadPickups(){
		// pickup spawning
		switch(mode){
			case 1:
			switch(selectedLevel){
				case 1:
				case 2:
				{
					// One Sprite is built per item spawn entry, using the same level and wave
					// indices as loadTargets.
					pickups = new Sprite[itemSpawns[selectedLevel][selectedDifficulty].length];
					for(int i = 0; i < pickups.length; i++)
						pickups[i] = new Sprite(itemSpawns[selectedLevel][selectedDifficulty][i]);
				}
				break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 10:
				{
					pickups = new Sprite[itemSpawns[selectedLevel][selectedDifficulty].length];
					for(int i = 0; i < pickups.length; i++)
						pickups[i] = new Sprite(itemSpawns[selectedLevel][selectedDifficulty][i]);
				}
				break;
				default:
				break;
			}
			break;
			default:
			break;
		}
		// pickups placed off the map are hidden
		if(mode == 1 && pickups != null){
			// A hidden pickup is skipped by the fire handler, so pickups spawned past these limits
			// can never be collected.
			for(int i = 0; i < pickups.length; i++){
				if(pickups[i].gridY > 178 && pickups[i].hidden != 1){
					pickups[i].hidden = 1;
				}
				if(pickups[i].gridX > 146 && pickups[i].hidden != 1){
					pickups[i].hidden = 1;
				}
			}
		}
	}
	
	// basic functions
	public void resetLevel(){
		// Starting counts are restored from a fresh literal. Column 3 flags and clip counts from
		// the previous round are dropped.
		ammo = new int[][] {
			{4, 3, 1, 0},
			{4, 4, 2, 0},
			{4, 5, 3, 0},
			{4, 5, 4, 0},
			{6, 6, 4, 0},
			{6, 7, 6, 0},
			{6, 9, 9, 0}
		};
		// preload images
		SpriteDraw.frameOf(74);
		SpriteDraw.frameOf(56);
		SpriteDraw.frameOf(67);
		SpriteDraw.frameOf(68);
		SpriteDraw.frameOf(61);
		SpriteDraw.frameOf(46);
		
		// fair defaults
		penaltyFlash = 0;
		selectedDifficulty = 0;
		doneCount = 0;
		moveLeft = false;
		moveRight = false;
		moveUp = false;
		moveDown = false;
		if(lives != 3)
			lives = 3;
		fired = false;
		if(mode == 0)
			mapWidth = 176;
		else if(mode == 1)
			mapWidth = 176;
		else
			mapWidth = 176;
		missionScore = 0;
		
		// stat defaults
		missCount = 0;
		headshots = 0;
		handHits = 0;
		shotCount = 0;
		hitCount = 0;
		bodyHits = 0;
		bonusKills = 0;
		bonusHits = 0;
		limbHits = 0;
		// The row lengths match the wave milestones that update checks for levels 13 to 19. Each
		// flag lets a milestone start shakeTimer only once per resetLevel.
		bonusFlags = new byte[][]{
			{0,0},
			{0,0},
			{0,0,0},
			{0},
			{0},
			{0},
			{0}
		};
		
		// spawning
		SpriteDraw.loadScene(sceneId);
		// Pickups and targets are loaded after the scene, using the selectedDifficulty of 0 set
		// above, so every round starts at its first wave.
		loadTargets();
		loadPickups();
		
		// roundTimer is in hundredths as drawn by drawHud; in mode 2 the stage also sets lives to
		// 5, 3 or 2.
		if(mode == 0)
			roundTimer = timesByLevel[selectedLevel];
		else if(mode == 1)
			roundTimer = timesByStage[selectedLevel];
		else{
			switch(selectedStage){
				case 0:
				lives = 5;
				roundTimer = timesStage0[selectedLevel];
				break;
				case 1:
				lives = 3;
				roundTimer = timesStage1[selectedLevel];
				break;
				case 2:
				lives = 2;
				roundTimer = timesStage2[selectedLevel];
				break;
				default:
				break;
			}
		}
		// The two nested ifs load the weapon's fireRate and weaponSpeed from columns 3 and 4 when
		// state is 1 or mode is 0, but never in mode 2.
		if((SniperCanvas.state == 1) || mode == 0)// normal bought weapons
			if(mode != 2){// non suborder mode
				fireRate = SniperCanvas.weaponData[SniperCanvas.weaponId][3];
				weaponSpeed = SniperCanvas.weaponData[SniperCanvas.weaponId][4];
				reloadTimer = 0;
			}
		// The stage allowance from ammoTable is split into clips of size weaponData[id][1]. With
		// 10 rounds and a clip size of 4, the loaded clip holds 10 % 4 = 2 and clips becomes 10 /
		// 4 + 1 = 3, and the remaining formula gives 2 + 2*4 = 10. An exact multiple sets only the
		// clip count and keeps the default loaded value.
		if(SniperCanvas.state == 1 && mode == 2){// suborder ammo
			if(ammoTable[selectedStage][selectedLevel] % SniperCanvas.weaponData[SniperCanvas.weaponId][1] == 0)
				ammo[SniperCanvas.weaponId][1] = (ammoTable[selectedStage][selectedLevel] / SniperCanvas.weaponData[SniperCanvas.weaponId][1]);
			else{
				ammo[SniperCanvas.weaponId][0] = (ammoTable[selectedStage][selectedLevel] % SniperCanvas.weaponData[SniperCanvas.weaponId][1]);
				ammo[SniperCanvas.weaponId][1] = (ammoTable[selectedStage][selectedLevel] / SniperCanvas.weaponData[SniperCanvas.weaponId][1]) + 1;
			}
			fireRate = SniperCanvas.weaponData[SniperCanvas.weaponId][3];
			weaponSpeed = SniperCanvas.weaponData[SniperCanvas.weaponId][4];
			reloadTimer = 0;
		}
		activeIndices = null;
		activeCount = 0;
		fillIndex = 0;
		// The first pass counts the bought weapons so the array can be sized exactly. For example
		// weaponBought {1,0,1,1} gives activeIndices {0,2,3} and fillIndex 3.
		for(byte i = 0; i < SniperCanvas.weaponBought.length; i++)
			if(SniperCanvas.weaponBought[i] == 1)
				activeCount++;
		activeIndices = new byte[activeCount];
		for(byte i = 0; i < SniperCanvas.weaponBought.length; i++){
			if(SniperCanvas.weaponBought[i] == 1){
				activeIndices[fillIndex] = i;
				fillIndex++;
			}
		}
		// Reset so update can reuse the field as its out-of-ammo counter.
		activeCount = 0;
	}
	
	// rendering functions
	public void drawHud(){
		// TOP ROW
		// time/roundScore and hud
		SpriteDraw.draw((byte)1,SniperCanvas.offsetX,SniperCanvas.offsetY,176,22,true,20,5658187,10);
		SpriteDraw.draw((byte)1,SniperCanvas.offsetX,SniperCanvas.offsetY,176,22,false,20,0x0,10);
		// time
		SpriteDraw.draw((byte)4,"Time",SniperCanvas.offsetX + 0,SniperCanvas.offsetY + 20,36,14211265,10);
		SpriteDraw.draw((byte)4,"Gold",SniperCanvas.offsetX + 92,SniperCanvas.offsetY + 20,36,14211265,10);
		// elapsedTime is split into three two-digit fields by /3600, %3600/60 and %60; for example
		// 3725 shows 1, 2 and 5, with glyph 66 drawn between the fields.
		SpriteDraw.draw(68,elapsedTime / 3600,SniperCanvas.offsetX + 36,SniperCanvas.offsetY + 15,digitSheet,1,8,2,10);
		SpriteDraw.draw(66,SniperCanvas.offsetX + 42,SniperCanvas.offsetY + 6,0,0,8,10,20,(byte)0,10);
		SpriteDraw.draw(68,elapsedTime % 3600 / 60,SniperCanvas.offsetX + 60,SniperCanvas.offsetY + 15,digitSheet,1,8,2,10);
		SpriteDraw.draw(66,SniperCanvas.offsetX + 66,SniperCanvas.offsetY + 6,0,0,8,10,20,(byte)0,10);
		SpriteDraw.draw(68,elapsedTime % 60,SniperCanvas.offsetX + 84,SniperCanvas.offsetY + 15,digitSheet,1,8,2,10);
		// roundScore
		SpriteDraw.draw(68,roundScore,SniperCanvas.offsetX + 167,SniperCanvas.offsetY + 15,digitSheet,1,8,6,10);
		// hitFlash, set to 12 by a shot, only counts down here, and only while hitCode is between
		// 1 and 6.
		if(hitFlash > 0 && hitCode > 0 && hitCode < 7){
			hitFlash--;
			if(hitFlash%4 > 1){}
		}
		// countdown timer
		SpriteDraw.draw(67,roundTimer / 100,SniperCanvas.offsetX + 87,SniperCanvas.offsetY + 42,numberGlyphs,1,16,3,10);
		SpriteDraw.draw(67,SniperCanvas.offsetX + 104,SniperCanvas.offsetY + 42 - 5,numberGlyphs[10],20,(byte)0,10);
		SpriteDraw.draw(68,roundTimer % 100,SniperCanvas.offsetX + 120,SniperCanvas.offsetY + 42,digitSheet,1,8,2,10);
		
		// BOTTOM ROW
		// bottom hud
		SpriteDraw.draw((byte)1,SniperCanvas.offsetX,SniperCanvas.offsetY + 208 - 22,176,22,true,20,5658187,11);
		SpriteDraw.draw((byte)1,SniperCanvas.offsetX,SniperCanvas.offsetY + 208 - 22,176,22,false,20,0x0,11);
		// ammo block
		SpriteDraw.draw(56,SniperCanvas.offsetX + 5,SniperCanvas.offsetY + 208 - 3,hudRects[0],36,(byte)0,11);
		SpriteDraw.draw(56,SniperCanvas.offsetX + 5 + hudRects[0][2] + 1,SniperCanvas.offsetY + 208 - 3 - 2,hudRects[4],36,(byte)0,11);
		// clips block
		SpriteDraw.draw(56,SniperCanvas.offsetX + 44,SniperCanvas.offsetY + 208 - 3,hudRects[1],36,(byte)0,11);
		SpriteDraw.draw(56,SniperCanvas.offsetX + 44 + hudRects[1][2] + 1,SniperCanvas.offsetY + 208 - 3 - 2,hudRects[4],36,(byte)0,11);
		// grenades block
		SpriteDraw.draw(56,SniperCanvas.offsetX + 88,SniperCanvas.offsetY + 208 - 3,hudRects[2],36,(byte)0,11);
		SpriteDraw.draw(56,SniperCanvas.offsetX + 88 + hudRects[2][2] + 1,SniperCanvas.offsetY + 208 - 3 - 2,hudRects[4],36,(byte)0,11);
		// lives block
		SpriteDraw.draw(56,SniperCanvas.offsetX + 132,SniperCanvas.offsetY + 208 - 3,hudRects[3],36,(byte)0,11);
		SpriteDraw.draw(56,SniperCanvas.offsetX + 132 + hudRects[3][2] + 1,SniperCanvas.offsetY + 208 - 3 - 2,hudRects[4],36,(byte)0,11);
		// ammo
		if(reloadTimer > 0)
			SpriteDraw.draw((byte)4,"-",SniperCanvas.offsetX + 5 + hudRects[0][2] + hudRects[4][2] + 1 + 1,SniperCanvas.offsetY + 208 - 6, 36, 14211265,11);
		else
			SpriteDraw.draw(68,(ammo[SniperCanvas.weaponId][0]),SniperCanvas.offsetX + 5 + hudRects[0][2] + hudRects[4][2] + 1 + 1,SniperCanvas.offsetY + 208 - 6,digitSheet,1,8,0,11);
		// clips
		if(mode == 1 && (selectedLevel != 0 && selectedLevel != 3 && selectedLevel != 9)){
			if(selectedLevel != 1 && selectedLevel != 4 && selectedLevel != 5 && selectedLevel != 6 && selectedLevel != 7 && (selectedLevel != 2 || selectedDifficulty == 7) && (selectedLevel != 8 || selectedDifficulty == 8) && (selectedLevel != 10 || selectedDifficulty == 4))
				SpriteDraw.draw(76,SniperCanvas.offsetX + 44 + hudRects[1][2] + hudRects[4][2] + 1 + 1,SniperCanvas.offsetY + 208 - 6, 36, (byte)0,11);
			else
				SpriteDraw.draw(68,(ammo[SniperCanvas.weaponId][0] + ((ammo[SniperCanvas.weaponId][1] - 1) * SniperCanvas.weaponData[SniperCanvas.weaponId][1])) / SniperCanvas.weaponData[SniperCanvas.weaponId][1],SniperCanvas.offsetX + 44 + hudRects[1][2] + hudRects[4][2] + 1 + 1,SniperCanvas.offsetY + 208 - 6,digitSheet,1,8,0,11);
		} else if(mode == 2 && ((selectedLevel != 9) && (selectedLevel != 10) && (selectedLevel != 11) && (selectedLevel != 15))){
			if(selectedLevel != 0 && selectedLevel != 1 && selectedLevel != 3 && selectedLevel != 4 && selectedLevel != 6 && selectedLevel != 7 && selectedLevel != 12 && selectedLevel != 13 && selectedLevel != 14 && (selectedLevel != 2 || selectedDifficulty == 6) && (selectedLevel != 5 || selectedDifficulty == 6) && (selectedLevel != 8 || selectedDifficulty == 4) && (selectedLevel != 16 || selectedDifficulty == 5))
				SpriteDraw.draw(76,SniperCanvas.offsetX + 44 + hudRects[1][2] + hudRects[4][2] + 1 + 1,SniperCanvas.offsetY + 208 - 6, 36, (byte)0,11);
			else
				SpriteDraw.draw(68,(ammo[SniperCanvas.weaponId][0] + ((ammo[SniperCanvas.weaponId][1] - 1) * SniperCanvas.weaponData[SniperCanvas.weaponId][1])) / SniperCanvas.weaponData[SniperCanvas.weaponId][1],SniperCanvas.offsetX + 44 + hudRects[1][2] + hudRects[4][2] + 1 + 1,SniperCanvas.offsetY + 208 - 6,digitSheet,1,8,0,11);
		} else
			SpriteDraw.draw(76,SniperCanvas.offsetX + 44 + hudRects[1][2] + hudRects[4][2] + 1 + 1,SniperCanvas.offsetY + 208 - 6, 36, (byte)0,11);
		// grenades
		SpriteDraw.draw(68,(ammo[SniperCanvas.weaponId][2]),SniperCanvas.offsetX + 88 + hudRects[2][2] + hudRects[4][2] + 1 + 1,SniperCanvas.offsetY + 208 - 6,digitSheet,1,8,0,11);
		// lives
		SpriteDraw.draw(68,lives,SniperCanvas.offsetX + 132 + hudRects[3][2] + hudRects[4][2] + 1 + 1,SniperCanvas.offsetY + 208 - 6,digitSheet,1,8,0,11);
		
		// zoomed hud
		if(zoomed){
			SpriteDraw.draw((byte)1,SniperCanvas.offsetX + 176 - 100,SniperCanvas.offsetY + 208 - 22 - 15,100,14,true,20,0x0,11);
			SpriteDraw.draw((byte)1,SniperCanvas.offsetX + 176 - 100,SniperCanvas.offsetY + 208 - 22 - 15,100,14,false,20,16776960,11);
			SpriteDraw.draw(54,SniperCanvas.offsetX + 176 - 50,SniperCanvas.offsetY + 208 - 22 - 7,SniperCanvas.depotIcons[fillIndex + 1],3,(byte)0,11);
		}
	}
	public void drawMessage(){
		// setTimer(..., -1) gives a silent hold, because a negative index draws nothing.
		if(messageIndex >= 0)
			SpriteDraw.draw((byte)4,hitMessages[messageIndex],SniperCanvas.offsetX + 88,SniperCanvas.offsetY + 104,17,15990784,1);
		// 0 - timed out
		// 1 - dead
		// 2 - next spot
		// 3 - passed
		// 4 - mission completed
		// 5 - mission failed
	}
	/**
	 * x and y are the top-left of the scope box. Each of the 2*radius source columns is drawn one
	 * pixel wide at x + radius - (radius - i) / divisor, so a divisor above 1 packs them toward
	 * the centre. With radius 30 and divisor 2, column 0 lands at x + 15 and column 60 at x + 45.
	 */
	public void drawScope(int x, int y, int radius, int divisor){
		if(!zoomed){
			if(mode == 1){
				switch(selectedLevel){
					case 1:
					case 2:
					{
						int []scopeView = new int[]{0,8};
						for(int i = 0; i < 2*radius; i++){
							SpriteDraw.draw(hudSheet,SpriteDraw.frameOf(scopeView[selectedLevel - 1]),i,22,
							(radius - (radius - i)/divisor) + x - 0,y - 0,1,2*radius,20,(byte)0);
						}
					}
					break;
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 10:
					{
						// This table is indexed by selectedLevel - 4 and matches paint's
						// missionView table for the same levels, so the scope shows the same
						// picture as the background.
						int []scopeView = new int[]{9,10,2,-1,3,-1,6};
						for(int i = 0; i < 2*radius; i++){
							SpriteDraw.draw(hudSheet,SpriteDraw.frameOf(scopeView[selectedLevel - 4]),i,22,
							(radius - (radius - i)/divisor) + x - 0,y - 0,1,2*radius,20,(byte)0);
						}
					}
					break;
					default:
					break;
				}
			}
			else if(mode != 2){
				for(int i = 0; i < 2*radius; i++){
					SpriteDraw.draw(hudSheet,backdrop,i,0,
					(radius - (radius - i)/divisor) + x - 0,y - 0,1,2*radius,20,(byte)0);
				}
			}
			else{
				switch(selectedLevel){
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					{
						// This table is indexed directly by selectedLevel and must match paint's
						// suborder missionView table.
						int []scopeView = new int[]{0,-1,1,2,-1,3,4,-1,5};
						for(int i = 0; i < 2*radius; i++){
							SpriteDraw.draw(hudSheet,SpriteDraw.frameOf(scopeView[selectedLevel]),i,22,
							(radius - (radius - i)/divisor) + x - 0,y - 0,1,2*radius,20,(byte)0);
						}
					}
					break;
					default:
					break;
				}
			}
		
		// black fill
		for(int i = 0; i < 2*radius; i++)
			SpriteDraw.draw(sheet,clipFrames,0,i,
				0,radius - (radius - i) / divisor,
				radius * 2,1,20,(byte)0);
		// cut opening
		for(int i = 0; i < 2*radius; i++){
			// Each row's opening is the chord of the circle: half = sqrt(r*r - (r-i)*(r-i)). With
			// r 30 and row 12 that is sqrt(900 - 324) = 24, so a 48-pixel span starts at x + 6.
			// Row 0 has a zero-width opening.
			int half = SpriteDraw.sqrt(radius*radius - (radius - i) * (radius - i));
			SpriteDraw.draw(11,x+radius-half,y+i,radius-half,i,half*2,1,20,(byte)0,1);
		}
		}
		
		if(!zoomed){
			// On odd shakeFrames a filled circle is drawn over the unzoomed scope.
			if((SniperCanvas.shakeFrames%2) == 1)
				SpriteDraw.draw((byte)2,x,y,60,60,0,360,true,20,16777110,4);
		}
		
		// scope border
		if(zoomed)
			SpriteDraw.draw(74,x + (SniperCanvas.tick%8>3?20:17),y + (SniperCanvas.tick%8>3?20:17),SniperCanvas.tick%8>3?26:0,SniperCanvas.tick%8>3?3:0,SniperCanvas.tick%8>3?20:26,SniperCanvas.tick%8>3?20:26,20,(byte)0,4);
		else{
			// The ring and the crosshair marks use a fixed 60-pixel box, while the marks along the
			// middle lines use radius; each side has a 12-pixel thick stub and an 8-pixel thin
			// extension toward the centre.
			SpriteDraw.draw((byte)2,x,y,60,60,0,360,false,20,(255 << 8),4);
			// left mark
			SpriteDraw.draw((byte)1,x,y + radius - 1,12,3,true,20,(255 << 8),4);
			SpriteDraw.draw((byte)1,x + 12,y + radius,8,1,true,20,(255 << 8),4);
			// right mark
			SpriteDraw.draw((byte)1,x + 60 - 12,y + radius - 1,12,3,true,20,(255 << 8),4);
			SpriteDraw.draw((byte)1,x + 60 - 12 - 8,y + radius,8,1,true,20,(255 << 8),4);
			// top mark
			SpriteDraw.draw((byte)1,x + radius - 1,y,3,12,true,20,(255 << 8),4);
			SpriteDraw.draw((byte)1,x + radius,y + 12,1,8,true,20,(255 << 8),4);
			// bottom mark
			SpriteDraw.draw((byte)1,x + radius,y + 60 - 12,1,12,true,20,(255 << 8),4);
			SpriteDraw.draw((byte)1,x + radius - 1,y + 60 - 12,3,12,true,20,(255 << 8),4);
			SpriteDraw.draw((byte)1,x + radius,y + 60 - 12 - 8,1,8,true,20,(255 << 8),4);
			// center
			SpriteDraw.draw((byte)1,x + radius - 1,y + radius - 1,3,3,true,20,(255 << 16),4);
		}
	}
	
	// drawing
	public void paint(Graphics g)
	{
		// updates
		flashTimer--;
		// These counters are lowered once per painted frame, not per update tick, and keep falling
		// below zero.
		if((flashTimer > 0) && (flashStep <= 4))
			flashStep++;
		toastTimer--;
		if(toastTimer > 0){}
		// health bar of tough targets
		if(targets != null)
			for(int i = 0; i < targets.length; i++)
				if(targets[i].kind == 21 || targets[i].kind == 22 || targets[i].kind == 23 || targets[i].kind == 24){
					// Each target of kind 21 to 24 draws its bar in the same place, so the last
					// such target in the array is the one shown. The filled width is 40 * health /
					// 20; for example health 10 gives 20 pixels.
					SpriteDraw.draw((byte)1,SniperCanvas.offsetX+176-40,SniperCanvas.offsetY+22,40,5,true,20,15076904,0);
					SpriteDraw.draw((byte)1,SniperCanvas.offsetX+176-40,SniperCanvas.offsetY+22,(40 * targets[i].health / 20),5,true,20,16247048,0);
				}
		// dependent drawing
		// background, targets, hud, message
		if(mode == 0){// game mode
			// draw background
			SpriteDraw.draw(titleSheet,SpriteDraw.frameOf(7),0,22,0,0,176,208,20,(byte)0);
			// In mode 0 the title frame and then the backdrop are drawn before the scope and
			// targets.
			SpriteDraw.draw(g,backdrop,SniperCanvas.offsetX+0,SniperCanvas.offsetY+0,SniperCanvas.offsetX,SniperCanvas.offsetY,176,208,20,(byte)0);
			// draw scope
			if(SniperCanvas.state != 12 && SniperCanvas.state != 24)
				drawScope(aimX - 0,aimY - 0,scopeRadius,scopeDivisor);
			// draw targets, in order of occlusion
			for(int i = 0; i < targets.length; i++){
				// Targets are stepped and painted in array order, and only on rows 109, 121 and
				// 139; a target on any other row is neither animated nor drawn.
				switch(targets[i].posY){
					case 109:
					{
						targets[i].step();
						targets[i].paint(sheet);
					}break;
					case 121:
					{
						targets[i].step();
						targets[i].paint(sheet);
					}break;
					case 139:
					{
						targets[i].step();
						targets[i].paint(sheet);
					}break;
					default:
					break;
				}
			}
			// draw hud
			drawHud();
		}
		else if(mode == 1){// campaign
			// take damage flash
			if(penaltyFlash > 0){
				// update sets penaltyFlash to 18. It flashes on even values and costs exactly one
				// life when it drops to 17: 18 draws red, then becomes 17 and lives drops, then
				// 16, 14 and so on down to 2 flash again.
				if(penaltyFlash <= 18){
					if(penaltyFlash != 18 && penaltyFlash == 17){}
					if(penaltyFlash%2 == 0){
						// flashing red
						SpriteDraw.draw((byte)1,SniperCanvas.offsetX,SniperCanvas.offsetY,176,208,false,20,15990784,100);
					}
				}
				penaltyFlash--;
				if(penaltyFlash == 17)
					lives--;
			}
			switch(selectedLevel){
				case 0:
				case 3:
				case 9:
				{}
				break;
				case 1:
				case 2:
					// During a hold paint, not update, counts holdTimer down and returns before
					// any scene is drawn. Messages 4 and 5 end in state 1.
					if(holdTimer > 0){
						holdTimer--;
						drawMessage();
						if(holdTimer == 0 && (messageIndex == 4 || messageIndex == 5))
							SniperCanvas.setState((byte)1);
						return;
					}
					// draw background
					SpriteDraw.draw(g, 0);
					if(selectedLevel == 1)
						SpriteDraw.draw(g,SpriteDraw.frameOf(0),0,22,SniperCanvas.offsetX,SniperCanvas.offsetY,176,208,20,(byte)0);
					else if(selectedLevel == 2)
						SpriteDraw.draw(g,SpriteDraw.frameOf(8),0,22,SniperCanvas.offsetX,SniperCanvas.offsetY,176,208,20,(byte)0);
					// draw scope
					if(SniperCanvas.state != 24)
						drawScope(aimX - 0,aimY - 0,scopeRadius,scopeDivisor);
					// draw hud
					drawHud();
					// draw targets
					if(targets != null)
						for(int i = 0; i < targets.length; i++){
							targets[i].step();
							targets[i].paint(sheet);
						}
				break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 10:
					if(holdTimer > 0){
						holdTimer--;
						drawMessage();
						if(holdTimer == 0 && (messageIndex == 4 || messageIndex == 5))
							SniperCanvas.setState((byte)1);
						return;
					}
					// draw background
					SpriteDraw.draw(g, 0);
					// Indexed by selectedLevel - 4, the same as drawScope's table for these
					// levels.
					int []missionView = new int[]{9,10,2,-1,3,-1,6};
					SpriteDraw.draw(g,SpriteDraw.frameOf(missionView[selectedLevel - 4]),0,22,SniperCanvas.offsetX,SniperCanvas.offsetY,176,208,20,(byte)0);
					// draw scope
					drawScope(aimX - 0,aimY - 0,scopeRadius,scopeDivisor);
					// draw hud
					drawHud();
					// draw targets
					if(targets != null)
						for(int i = 0; i < targets.length; i++){
							targets[i].step();
							targets[i].paint(sheet);
						}
				break;
				case 11:
					// Level 11 is reached only after the mode 1 levels are cleared; its 40-tick
					// hold ends in state 2.
					if(holdTimer > 0){// waiting message
						holdTimer--;
						drawMessage();
						if(holdTimer == 0)
							SniperCanvas.setState((byte)2);
					}
				break;
				default:
				break;
			}
			// Pickups are drawn on every mode 1 level, from whatever array loadPickups last
			// assigned.
			if(pickups != null)
				for(int i = 0; i < pickups.length; i++){
				pickups[i].draw();
				pickups[i].paint(sheet);
			}
		}
		else{// suborder and general mode
			if(holdTimer > 0){// waiting message
				holdTimer--;
				drawMessage();
				// In modes other than 0 and 1, messages 0, 1, 2 and 5 return to state 1 and
				// message 3 goes to state 22 when the hold reaches zero.
				if(holdTimer == 0 && (messageIndex == 0 || messageIndex == 1 || messageIndex == 2 || messageIndex == 5))
					SniperCanvas.setState((byte)1);
				if(holdTimer == 0 && messageIndex == 3)
					SniperCanvas.setState((byte)22);
				return;
			}
			// static background
			SpriteDraw.draw(g, 0);
			// draw hud
			drawHud();
			// dependent drawing
			switch(selectedLevel){
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					// dependent backdrop
					int []missionView = new int[]{0,-1,1,2,-1,3,4,-1,5};
					SpriteDraw.draw(g,SpriteDraw.frameOf(missionView[selectedLevel]),0,22,SniperCanvas.offsetX,SniperCanvas.offsetY,176,208,20,(byte)0);
					// draw scope
					if(SniperCanvas.state != 24)
						drawScope(aimX - 0,aimY - 0,scopeRadius,scopeDivisor);
				break;
				default:
				break;
			}
			// draw targets
			if(targets != null)
				for(int i = 0; i < targets.length; i++){
					targets[i].step();
					targets[i].paint(sheet);
				}
			// take damage flash
			if(penaltyFlash > 0){
				if(penaltyFlash <= 18){
					if(penaltyFlash != 18 && penaltyFlash == 17){}
					if(penaltyFlash%2 == 0){
						// flashing red
						SpriteDraw.draw((byte)1,SniperCanvas.offsetX,SniperCanvas.offsetY,176,208,false,20,15990784,100);
					}
				}
				penaltyFlash--;
				// The penalty flash runs after the targets are drawn here, so it lies over them.
				if(penaltyFlash == 17)
					lives--;
			}
		}
	}
	// updating
	public void update()
	{
		// hold while a message is shown
		if(mode != 0 && holdTimer > 0)
			return;
		
		// repeated misses may cost a life
		if(missStreak > 1){
			// After two or more misses in a row, each tick a random draw can start the penalty
			// flash, which makes paint take one life; the streak then starts again.
			if(SpriteDraw.randomInt(20) == 0){
				penaltyFlash = 18;
				missStreak = 0;
			}
		}
		
		// jitter by weapon speed, not while zoomed
		if(!zoomed && (mode == 0 || mode == 2 || (mode == 1 && selectedLevel != 0 && selectedLevel != 3 && selectedLevel != 9))){
			switch((99-fireRate)/10){
				case 1:
				// slow
				if(SniperCanvas.tick % (GameMIDlet.tickRate / 20) == 0){
					aimX += SpriteDraw.randomInt(2) - 1;
					aimY += SpriteDraw.randomInt(2) - 1;
				}
				break;
				case 2:
				// medium
				if(SniperCanvas.tick % (GameMIDlet.tickRate / 15) == 0){
					aimX += SpriteDraw.randomInt(2) - 1;
					aimY += SpriteDraw.randomInt(2) - 1;
				}
				break;
				case 3:
				// fast
				if(SniperCanvas.tick % (GameMIDlet.tickRate / 10) == 0){
					aimX += SpriteDraw.randomInt(2) - 1;
					aimY += SpriteDraw.randomInt(2) - 1;
				}
				break;
				default:
				break;
			}
		}
		if(mode == 2){// suborder mode
			// While shakeTimer runs nothing else happens in this mode; at zero the state becomes
			// 24.
			if(shakeTimer > 0){
				shakeTimer--;
				if(shakeTimer == 0)
					SniperCanvas.setState((byte)24);
				return;
			}
			switch(selectedLevel){// each mission has different requirements
				// doneCount holds number of successful targets
				case 0:
				case 2:
				case 3:
				case 5:
				case 6:
				case 8:
				{// we need to eliminate all targets in given stage of a wave
					// handle targets
					if(targets != null){
						// Setting state 15 marks a target as counted, so a finished target adds to
						// doneCount only once.
						for(int i = 0; i < targets.length; i++){
							if(targets[i].targetState == 2 || targets[i].targetState == 4){// dead or eliminated
								doneCount++;
								targets[i].targetState = 15;// counted
							}
						}
					}
					if(doneCount == targets.length){// no targets left, load next wave
						doneCount = 0;
						// selectedDifficulty is the wave index; running past the last wave pays
						// the stage bonus, saves, and moves on. Any save failure is ignored.
						if(++selectedDifficulty >= waveSpawns[selectedLevel].length){
							switch(selectedStage){
								case 0:
								SniperCanvas.gold += bonusGoldA[selectedLevel];
								break;
								case 1:
								SniperCanvas.gold += bonusGoldB[selectedLevel];
								break;
								case 2:
								SniperCanvas.gold += bonusGoldC[selectedLevel];
								break;
								default:
								break;
							}
							try{
								SniperCanvas.saveGame();
							}catch(Exception e){}
							roundScore = 0;
							// Levels 0, 3 and 6 skip one level (0 to 2, 3 to 5, 6 to 8).
							if(selectedLevel == 0 || selectedLevel == 3 || selectedLevel == 6)
								selectedLevel += 2;
							else
								selectedLevel++;
							// Reaching 3, 6, 9 or 17 marks a group cleared at index (level - 1) /
							// 3, or index 4 for 17; for example 6 gives 1. It then restarts at
							// level 0 with message 3, which sends paint to state 22.
							if(selectedLevel == 3 || selectedLevel == 6 || selectedLevel == 9 || selectedLevel == 17){
								if(selectedLevel == 17)
									SniperCanvas.cleared[4] = 1;
								else
									SniperCanvas.cleared[(selectedLevel - 1)/3] = 1;
								selectedLevel = 0;
								selectedDifficulty = 0;
								setTimer(20,3);
							} else
								setTimer(20,2);// next spot
						}
						else{// player not done, load next wave
							// A two-tick silent hold separates waves before the next wave's
							// targets load.
							setTimer(2,-1);
							loadTargets();
						}
					}
					else{// enemies present, check for ammo
						// In mode 2 only the current weapon is checked; zero rounds left fails
						// with message 5.
						if((ammo[SniperCanvas.weaponId][0] + ((ammo[SniperCanvas.weaponId][1] - 1) * SniperCanvas.weaponData[SniperCanvas.weaponId][1])) <= 0){
							setTimer(20,5);
						}
					}
				}
				break;
				default:
				break;
			}
			// checking for win and loss conditions
			if(--roundTimer < 0){// outta time
				setTimer(20,0);
				return;
			}
			else if(lives <= 0){// all dead
				setTimer(20,1);
				return;
			}
		}
		else if(mode == 1){// campaign mode
			if(shakeTimer > 0){
				shakeTimer--;
				if(shakeTimer == 0)
					SniperCanvas.setState((byte)24);
				return;
			}
			switch(selectedLevel){// each mission has different requirements
				// doneCount holds number of successful targets
				case 0:
				case 3:
				case 9:
				{}
				break;
				case 1:
				case 2:
				{
					// handle targets
					if(targets != null){
						for(int i = 0; i < targets.length; i++){
							if(targets[i].targetState == 2 || targets[i].targetState == 4){// dead or eliminated
								doneCount++;
								targets[i].targetState = 15;// counted
							}
						}
					}
					// This path reads targets.length, so the level's spawn table must produce a
					// non-null array.
					if(doneCount == targets.length){// no targets left, load next stage
						doneCount = 0;
						if(++selectedDifficulty >= hostageSpawns[selectedLevel].length){
							// The score is added to gold, then cleared. Level 2 jumps to 4, and
							// unlockedLevels records the new level before the save.
							SniperCanvas.gold += roundScore;// convert score to gold
							roundScore = 0;
							if(selectedLevel == 2){
								selectedLevel += 2;// go to next section
							}else
								selectedLevel++;
							unlockedLevels[mode] = selectedLevel;
							try{
								SniperCanvas.saveGame();
							}catch(Exception e){}
							setTimer(20,4);
						}else{// player not done, load next stage
							setTimer(2,-1);
							loadTargets();
							loadPickups();
							// Level 1 wave 7 restores full lives.
							if(selectedLevel == 1 && selectedDifficulty == 7)
								lives = 3;
						}
					}else{// enemies present, check for ammo
						// Each bought weapon whose rounds reach zero is flagged once in column 3
						// and counted. For example with activeIndices {0,2}, once both are empty
						// activeCount reaches 2 and the mission fails.
						for(int i = 0; i < activeIndices.length; i++)
							if((ammo[activeIndices[i]][0] + ((ammo[activeIndices[i]][1] - 1) * SniperCanvas.weaponData[activeIndices[i]][1])) <= 0 && ammo[activeIndices[i]][3] == 0){
								activeCount++;
								ammo[activeIndices[i]][3] = 1;// out of ammo
							}
						if(activeCount == activeIndices.length){
							setTimer(20,5);
						}
					}
					// checking for win and loss conditions
					if(--roundTimer < 0 || lives <= 0){// ran out of time or all dead
						setTimer(20,5);
						return;
					}
				}
				break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 10:
				{
					// handle targets
					if(targets != null){
						for(int i = 0; i < targets.length; i++){
							if(targets[i].targetState == 2 || targets[i].targetState == 4){// dead or eliminated
								doneCount++;
								targets[i].targetState = 15;// counted
							}
						}
					}
					if(doneCount == targets.length){// no targets left, load next stage
						doneCount = 0;
						if(++selectedDifficulty >= hostageSpawns[selectedLevel].length){
							SniperCanvas.gold += roundScore;
							roundScore = 0;
							// Levels 6 and 8 skip one level, so after level 8 the next is 10.
							if(selectedLevel == 8 || selectedLevel == 6)
								selectedLevel += 2;// go to next section
							else
								selectedLevel++;
							// Past level 10 the mode 1 run ends: there is no save or unlock, and
							// the 40-tick hold is handled by paint's level 11 branch.
							if(selectedLevel >= 11){
								setTimer(40,3);
								selectedDifficulty = 0;
							} else{
								unlockedLevels[mode] = selectedLevel;
								try{
									SniperCanvas.saveGame();
								}catch(Exception e){}
								setTimer(20,4);
							}
						}else{// load next stage
							setTimer(2,-1);
							loadTargets();
							loadPickups();
							// Level 8 wave 8 and level 10 wave 4 restore full lives, the same
							// waves where clips are not consumed.
							if(selectedLevel == 8 && selectedDifficulty == 8)
								lives = 3;
							if(selectedLevel == 10 && selectedDifficulty == 4)
								lives = 3;
						}
					}else{// enemies present, check for ammo
						for(int i = 0; i < activeIndices.length; i++)
							if((ammo[activeIndices[i]][0] + ((ammo[activeIndices[i]][1] - 1) * SniperCanvas.weaponData[activeIndices[i]][1])) <= 0 && ammo[activeIndices[i]][3] == 0){
								activeCount++;
								ammo[activeIndices[i]][3] = 1;// out of ammo
							}
						if(activeCount == activeIndices.length){
							setTimer(20,5);
						}
					}
					// checking for win and loss conditions
					if(--roundTimer < 0 || lives <= 0){// ran out of time or all dead
						setTimer(20,5);
						return;
					}
				}break;
				default:
				break;
			}
			
		}
		else{// simple mode
			// In mode 0 hintStep and shakeTimer each count down to a state change and stop the
			// tick while running.
			if(hintStep > 0){
				hintStep--;
				if(hintStep == 0)
					SniperCanvas.setState((byte)12);
				return;
			}
			if(shakeTimer > 0){
				shakeTimer--;
				if(shakeTimer == 0)
					SniperCanvas.setState((byte)24);
				return;
			}
			
			// handle death
			for(int i = 0; i < targets.length; i++){
				
				if(targets[i].targetState == 2){// check dead
					doneCount++;
					targets[i].targetState = 15;// counted
				}
				// moving target
				if(targets[i].moving == 1){
					// Targets bounce between row-specific limits: 9 to 151 on row 139, 36 to 129
					// on row 121 and 50 to 117 otherwise. A move may overshoot a limit; for
					// example posX 12 with speed 5 goes to 7, and the next tick reverses
					// direction.
					if(targets[i].direction == 0){
						// move left
						if(targets[i].posY == 139){
							if(targets[i].posX > 9)
								targets[i].posX -= targets[i].speed;
							else
								targets[i].direction = 1;
						}else if(targets[i].posY == 121){
							if(targets[i].posX > 36)
								targets[i].posX -= targets[i].speed;
							else
								targets[i].direction = 1;
						}else{
							if(targets[i].posX > 50)
								targets[i].posX -= targets[i].speed;
							else
								targets[i].direction = 1;
						}
					}else{
						// move right
						if(targets[i].posY == 139){
							if(targets[i].posX < 151)
								targets[i].posX += targets[i].speed;
							else
								targets[i].direction = 0;
						}else if(targets[i].posY == 121){
							if(targets[i].posX < 129)
								targets[i].posX += targets[i].speed;
							else
								targets[i].direction = 0;
						}else{
							if(targets[i].posX < 117)
								targets[i].posX += targets[i].speed;
							else
								targets[i].direction = 0;
						}
					}
				}
				
				// animation timer
				if(--targets[i].animTimer == 0)
					targets[i].setState((byte)8);
				
				// escape
				if(targets[i].escapeFlag == 1){
					// Clearing escapeFlag makes the escape state get set only once.
					if(--targets[i].escapeTimer < 0){
						targets[i].setState((byte)11);// escape
						targets[i].escapeFlag = 0;
					}
				}
			}

			// mission feedback
			switch(selectedLevel){
				// At the listed waves of levels 13 to 19, shakeTimer is set to 2, guarded by
				// bonusFlags. Two ticks later the shakeTimer branch above sets state 24: 2 becomes
				// 1, then 0.
				case 13:
					if(selectedDifficulty == 0)
						if(bonusFlags[0][0] == 0){
							shakeTimer = 2;
							bonusFlags[0][0] = 1;
						}
					if(selectedDifficulty == 8)
						if(bonusFlags[0][1] == 0){
							shakeTimer = 2;
							bonusFlags[0][1] = 1;
						}
				break;
				case 14:
					if(selectedDifficulty == 0)
						if(bonusFlags[1][0] == 0){
							shakeTimer = 2;
							bonusFlags[1][0] = 1;
						}
					if(selectedDifficulty == 8)
						if(bonusFlags[1][1] == 0){
							shakeTimer = 2;
							bonusFlags[1][1] = 1;
						}
				break;
				case 15:
					if(selectedDifficulty == 0)
						if(bonusFlags[2][0] == 0){
							shakeTimer = 2;
							bonusFlags[2][0] = 1;
						}
					if(selectedDifficulty == 5)
						if(bonusFlags[2][1] == 0){
							shakeTimer = 2;
							bonusFlags[2][1] = 1;
						}
					if(selectedDifficulty == 8)
						if(bonusFlags[2][2] == 0){
							shakeTimer = 2;
							bonusFlags[2][2] = 1;
						}
				break;
				case 16:
				case 17:
				case 18:
				case 19:
					if(selectedDifficulty == 0)
						if(bonusFlags[3][0] == 0){
							shakeTimer = 2;
							bonusFlags[3][0] = 1;
						}
				break;
				default:
				break;
			}
			
			// check to load next or finish
			if(doneCount == targets.length){// no targets left
				doneCount = 0;
				// Running past the last wave stores the summary stats. Math.max(1, ...) keeps the
				// percentages from dividing by zero; for example 8 hits from 10 shots gives 80.
				if(++selectedDifficulty >= targetSpawns[selectedLevel].length){
					// get stats for most recent level
					SniperCanvas.achievementValues[0] = missionScore;// score
					SniperCanvas.achievementValues[1] = shotCount;// shots fired
					SniperCanvas.achievementValues[2] = hitCount;// shots hit
					SniperCanvas.achievementValues[3] = ((hitCount * 100) / Math.max(1, shotCount));// hit accuracy in percent
					SniperCanvas.achievementValues[4] = headshots;// headshots
					SniperCanvas.achievementValues[5] = (headshots * 100) / Math.max(1, hitCount);// headshot accuracy in percent
					SniperCanvas.achievementValues[6] = bodyHits;// body shots
					SniperCanvas.achievementValues[7] = (bodyHits * 100) / Math.max(1, hitCount);// body accuracy in percent
					SniperCanvas.achievementValues[8] = timesByLevel[selectedLevel] / 100;// total time allowed
					SniperCanvas.achievementValues[9] = (timesByLevel[selectedLevel] - roundTimer) / 100;// time taken
						switch(selectedLevel)
						{
							case 0:
						case 1:
						case 2:
						case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
						case 9:
							// Levels 0 to 9 pay their gold only the first time, using the flag in
							// column 1, then save and advance; higher levels keep selectedLevel.
							if(levelTable[selectedLevel][1] != 1){
								SniperCanvas.gold += levelTable[selectedLevel][0];
								levelTable[selectedLevel][1] = 1;
							}
							try{
								SniperCanvas.saveGame();
							}catch(Exception e){}
							selectedLevel++;// decide new level to load
							break;
						default:
							break;
						}
					// go to level summary
					SniperCanvas.setState((byte)15);
					
				}
				else{// player not done, load same level
					loadTargets();
				}
			}
		// check for win and loss
			if(--roundTimer < 0){// outta time
					// On a timeout in mode 0 the level restarts: the timer is refilled, the wave
					// index goes back to 0 and the targets are reloaded.
					roundTimer = timesByLevel[selectedLevel];
				setTimer(20,0);// timed out status
				selectedDifficulty = 0;
				loadTargets();
				return;
			}
			// roundScore mirrors missionScore so the HUD shows the mode 0 score.
			roundScore = missionScore;
		}
		// With roundTimer falling by one per tick, elapsedTime grows once every ten ticks.
		if((roundTimer % 10) == 0)
			elapsedTime++;
		
		// firing delay
		if(fireDelay < 5){
			// A shot sets fireDelay to 4. The round is taken when it drops below 0, five ticks
			// later, and fireDelay then returns to 5, which re-arms the trigger.
			if(--fireDelay < 0){
				fireDelay = 5;
				// After the decrement, a value below 1 means the clip is spent; for example 1
				// becomes 0, and 0 - 1 < 0 starts a reload when clips remain.
				if((--ammo[SniperCanvas.weaponId][0] -1) < 0){
					if(ammo[SniperCanvas.weaponId][1] > 0){
						// These are the same waves where drawHud shows a clip count; on the others
						// the clip is refilled without using a clip.
						if(mode == 1 && (selectedLevel != 0 && selectedLevel != 3 && selectedLevel != 9) && (selectedLevel == 1 || (selectedLevel == 4) || (selectedLevel == 5) || (selectedLevel == 6) || (selectedLevel == 7) || ((selectedLevel == 2) && selectedDifficulty != 7) || ((selectedLevel == 8) && selectedDifficulty != 8) || ((selectedLevel == 10) && selectedDifficulty != 4)))
							ammo[SniperCanvas.weaponId][1]--;// decrement clips
						else if(mode == 2 && (selectedLevel != 9 && selectedLevel != 10 && selectedLevel != 11 && selectedLevel != 15) && ((selectedLevel == 0) || (selectedLevel == 1) || (selectedLevel == 3) || (selectedLevel == 4) || (selectedLevel == 6) || (selectedLevel == 7) || (selectedLevel == 12) || (selectedLevel == 13) || (selectedLevel == 14) || ((selectedLevel == 2) && selectedDifficulty != 6) || ((selectedLevel == 5) && selectedDifficulty != 6) || ((selectedLevel == 8) && selectedDifficulty != 4) || ((selectedLevel == 16) && selectedDifficulty != 5)))
							ammo[SniperCanvas.weaponId][1]--;
						// The refill sets the clip to full size and starts the weapon's reload
						// time from column 5.
						ammo[SniperCanvas.weaponId][0] = SniperCanvas.weaponData[SniperCanvas.weaponId][1];
						reloadTimer = SniperCanvas.weaponData[SniperCanvas.weaponId][5];
					}
				}
			}
		}
		// switch to the next bought weapon
		if(nextTargetPending){
			// Picks the first bought id above the current one, or wraps to id 0 when the current
			// weapon is the last bought. For example with {0,2,3}, weapon 2 goes to 3, and weapon
			// 3 goes to 0.
			for(byte i = 0; i < activeIndices.length; i++){
				if(activeIndices[i] != SniperCanvas.weaponId){
					if(SniperCanvas.weaponId == activeIndices[activeIndices.length - 1]){
						SniperCanvas.weaponId = 0;
						nextTargetPending = false;
						fireRate = SniperCanvas.weaponData[SniperCanvas.weaponId][3];
						weaponSpeed = SniperCanvas.weaponData[SniperCanvas.weaponId][4];
						reloadTimer = 0;
						break;
					}
					if(activeIndices[i] > SniperCanvas.weaponId){
						SniperCanvas.weaponId = activeIndices[i];
						nextTargetPending = false;
						fireRate = SniperCanvas.weaponData[SniperCanvas.weaponId][3];
						weaponSpeed = SniperCanvas.weaponData[SniperCanvas.weaponId][4];
						reloadTimer = 0;
						break;
					}
				}
			}
		}
		// While reloadTimer is positive, firing is blocked and drawHud shows a dash.
		if(reloadTimer > 0)
			reloadTimer--;
		// scope movement
		if(moveLeft || moveRight || moveUp || moveDown){
			// moveTicks counts ticks with a direction held and is reset only by clearInput, so the
			// step grows the longer a key stays down.
			moveTicks++;
			// move rate by zoom and weaponSpeed
			if(zoomed){
				if(moveTicks < 5)
					moveStep = 4;
				else if(moveTicks >= 5 && moveTicks < 10)
					moveStep = 6;
				else if(moveTicks >= 10 && moveTicks < 20)
					moveStep = 10;
				else
					moveStep = 16;
			}
			else if(weaponSpeed < 5){
				// Slow weapons start at 1 pixel per tick; for example weaponSpeed 7 uses 1 for
				// ticks 0 to 7, 2 up to 12, 5 up to 17 and then 7.
				if(moveTicks < 10)
					moveStep = 1;
				else if(moveTicks >= 10 && moveTicks < 15)
					moveStep = 2;
				else
					moveStep = 4;
			}
			else if(weaponSpeed >= 5 && weaponSpeed < 10){
				if(moveTicks < 8)
					moveStep = 1;
				else if(moveTicks >= 8 && moveTicks < 13)
					moveStep = 2;
				else if(moveTicks >= 13 && moveTicks < 18)
					moveStep = 5;
				else
					moveStep = 7;
			}
			else{
				if(moveTicks < 5)
					moveStep = 1;
				else if(moveTicks >= 5 && moveTicks < 10)
					moveStep = 2;
				else if(moveTicks >= 10 && moveTicks < 15)
					moveStep = 6;
				else
					moveStep = 8;
			}
		}
		if(moveLeft)
			aimX -= moveStep;
		if(moveRight)
			aimX += moveStep;
		if(moveUp)
			aimY -= moveStep;
		if(moveDown)
			aimY += moveStep;
		// Clamping runs every tick, after any movement and jitter.
		clampCamera();
	}
	
	// setters
	public void setTimer(int timer, int message){
		// holdTimer counts ticks in paint; message -1 holds without showing text.
		holdTimer = timer;
		messageIndex = message;
	}
	
	// utils
	public void clampCamera(){// keep x and y within bounds of scope
		// from level map
		if(aimX < 0){
			aimX = 0;
		}
		if(mapWidth - aimX < 2*scopeRadius){
			aimX = mapWidth - 2*scopeRadius;
		}
		if(aimY < 0){
			aimY = 0;
		}
		if(mapHeight - aimY < 2*scopeRadius){
			aimY = mapHeight - 2*scopeRadius;
		}
		// from screen
		if(aimX < SniperCanvas.offsetX){
			SniperCanvas.offsetX = aimX;
		}
		if(aimX + 2*scopeRadius > SniperCanvas.offsetX + 176){
			SniperCanvas.offsetX = aimX - 176 + 2*scopeRadius;
		}
		if(aimY < SniperCanvas.offsetY){
			SniperCanvas.offsetY = aimY;
		}
		if(aimY + 2*scopeRadius > SniperCanvas.offsetY + 208){
			SniperCanvas.offsetY = aimY - 208 + 2*scopeRadius;
		}
	}
	
	// input
	// keyboard instructions
	public void handleAction(int action)
	{
		// All keys are ignored during a hold, in every mode.
		if(holdTimer > 0){
			return;
		}
		switch(action){
			// 53 is the keypad digit 5; the shot is refused when no rounds remain, while the
			// previous shot's delay is still running, while reloading or while zoomed.
			case -5:// fire
			case 53:
			{
				// out of ammo
				if(ammo[SniperCanvas.weaponId][0] + ((ammo[SniperCanvas.weaponId][1] - 1) * SniperCanvas.weaponData[SniperCanvas.weaponId][1]) <= 0)
					break;
				else if(fireDelay == 5 && reloadTimer == 0 && !zoomed){
					// Only the countdown is started here; update takes the round when it expires.
					fireDelay = 4;
					hitFlash = 12;
					fired = true;
					if(mode == 0){
						shotCount++;
						for(int j = 0; j < targets.length; j++){
						int hitType = targets[j].checkHit();
						// A target counts only when its state is 0. Kinds 21 to 23 lose 5, 2 or 1
						// health by hit part, checked against health before this hit; for example
						// health 20 takes four headshots to reach 0, and the next hit sets state
						// 3.
						if(hitType > 0 && targets[j].targetState == 0){
							hitCount++;
							if(targets[j].kind != 21 && targets[j].kind != 22 && targets[j].kind != 23)
								targets[j].targetState = 11;
							else if(targets[j].health <= 0)
								targets[j].targetState = 3;
							else{
								switch(hitType){
									case 1:// head
									targets[j].health -= 5;
									break;
									case 2:// body
									targets[j].health -= 2;
									break;
									case 3:// left hand
									case 4:// right hand
									case 5:// left leg
									case 6:// right leg
									targets[j].health--;
									break;
									case 7:// hostage
									SniperCanvas.showToast("Hostage hit. - 30 secs.");
									addHostagePenalty();
									break;
									default:
									break;
								}
								targets[j].targetState = 14;// hurt
							}
							// Scoring runs for every kind; the waves of levels 13 to 15 decide
							// whether a hit adds to bonusKills, bonusHits or limbHits.
							switch(hitType){
								case 1:// head
								SniperCanvas.showToast("Headshot. + 30 pts.");
								missionScore += 30;
								resetTimers();
								headshots++;
								if(selectedLevel == 15 && selectedDifficulty >= 8)
									bonusKills++;
								break;
								case 2:// body
								SniperCanvas.showToast("Body hit. +20 pts.");
								missionScore += 20;
								if((selectedLevel == 13 || selectedLevel == 14) && selectedDifficulty < 8)
									bonusHits++;
								if(selectedLevel == 15 && selectedDifficulty < 5)
									bonusHits++;
								break;
								case 3:// left hand
								SniperCanvas.showToast("Left hand hit. +10 pts.");
								missionScore += 10;
								break;
								case 4:// right hand
								SniperCanvas.showToast("Right hand hit. +10 pts.");
								missionScore += 10;
								break;
								case 5:// left leg
								SniperCanvas.showToast("Left leg hit. +10 pts.");
								missionScore += 10;
								break;
								case 6:// right leg
								SniperCanvas.showToast("Right leg hit. +10 pts.");
								missionScore += 10;
								break;
								case 7:// hostage
								SniperCanvas.showToast("Hostage hit. - 2 secs.");
								// Taking 200 off roundTimer removes two of the displayed seconds.
								roundTimer -= 200;
								addHostagePenalty();
								break;
								default:
								break;
							}
							if((hitType == 3 || hitType == 4 || hitType == 5 || hitType == 6))
							{
								if((selectedLevel == 13 || selectedLevel == 14) && selectedDifficulty >= 8)
									limbHits++;
								if(selectedLevel == 15 && selectedDifficulty > 4 && selectedDifficulty < 8)
									limbHits++;
							}
						}
						}
					}
					else if(mode == 1){// campaign
						// check pickups
						if(pickups != null){
							int []itemCodes = new int[pickups.length];
							for(int i = 0; i < itemCodes.length; i++){
								itemCodes[i] = pickups[i].checkCollision();
								// A collected pickup is hidden so it cannot be taken again: frame
								// 0 adds a life up to 3, frame 4 adds a clip to the current weapon
								// and frame 8 adds 500 to roundTimer.
								if(itemCodes[i] > 0 && pickups[i].hidden != 1)
								{
									hitCode = 7;
									switch(pickups[i].frame){
										case 0:
										{
											if(lives < 3)
												lives++;
											pickups[i].hidden = 1;
										}
										break;
										case 4:
										{
											ammo[SniperCanvas.weaponId][1]++;
											pickups[i].hidden = 1;
										}
										break;
										case 8:
										{
											roundTimer += 500;
											pickups[i].hidden = 1;
										}
										break;
										default:
										break;
									}
								}
							}
						}
						// check targets
						switch(selectedLevel){
							// Unlisted levels share the empty branch, so only pickups react on
							// them.
							default:
							case 0:
							case 3:
							case 9:
							{}
							break;
							case 1:
							case 2:
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 10:
							{
								// hitCode sums the hit codes of every target for this shot; a sum
								// of zero extends missStreak, which update can turn into a
								// penalty.
								hitCode = 0;
								int []hitReport = new int[targets.length];
								for(int j = 0; j < hitReport.length; j++){
									hitReport[j] = targets[j].checkHit();
									if(hitReport[j] > 0){
										// Here there is no state check, so every target reporting
										// a hit is processed; a regular target loses one health
										// and goes to state 11.
										if(targets[j].kind == 21 || targets[j].kind == 22 || targets[j].kind == 23 || targets[j].kind == 24){// shootable dummies
											if(targets[j].kind != 24){
												if(targets[j].health <= 0)
													targets[j].targetState = 3;
												else{
													switch(hitReport[j]){
														case 1:// head
														targets[j].health -= 5;
														break;
														case 2:// body
														targets[j].health -= 2;
														break;
														case 3:// left hand
														case 4:// right hand
														case 5:// left leg
														case 6:// right leg
														targets[j].health--;
														break;
														default:
														break;
													}
													targets[j].targetState = 14;// hurt
												}
											}
										}
										else{// regular
											targets[j].health--;
											targets[j].targetState = 11;
										}
									}
									// Each hit part adds the same points to roundScore and gold.
									switch(hitReport[j]){
										case 1:// head
										SniperCanvas.showToast("Headshot. + 300 pts.");
										roundScore += 300;
										SniperCanvas.gold += 300;
										resetTimers();
										break;
										case 2:// body
										SniperCanvas.showToast("Body hit. +200 pts.");
										roundScore += 200;
										SniperCanvas.gold += 200;
										break;
										case 3:// left hand
										SniperCanvas.showToast("Left hand hit. +100 pts.");
										roundScore += 100;
										SniperCanvas.gold += 100;
										break;
										case 4:// right hand
										SniperCanvas.showToast("Right hand hit. +100 pts.");
										roundScore += 100;
										SniperCanvas.gold += 100;
										break;
										case 5:// left leg
										SniperCanvas.showToast("Left leg hit. +100 pts.");
										roundScore += 100;
										SniperCanvas.gold += 100;
										break;
										case 6:// right leg
										SniperCanvas.showToast("Right leg hit. +100 pts.");
										roundScore += 100;
										SniperCanvas.gold += 100;
										break;
										default:
										break;
									}
									// Kind 24 hand hits raise SaveData.weaponSlots, then the
									// target takes damage, enters state 12, may flip its facing at
									// random and restarts its animation.
									if(hitReport[j] > 0 && targets[j].kind == 24){
										switch(hitReport[j]){
											case 3:// left hand
											SaveData.weaponSlots[0]++;
											break;
											case 4:// right hand
											SaveData.weaponSlots[1]++;
											break;
											default:
											break;
										}
										if(targets[j].health <= 0)
											targets[j].targetState = 3;
										else{
											switch(hitReport[j]){
												case 1:// head
												targets[j].health -= 5;
												break;
												case 2:// body
												targets[j].health -= 2;
												break;
												case 3:// left hand
												case 4:// right hand
												case 5:// left leg
												case 6:// right leg
												targets[j].health--;
												break;
												default:
												break;
											}
											targets[j].targetState = 12;// hurt
											if(SpriteDraw.randomInt(2) == 0)
												targets[j].facing = !targets[j].facing;
											targets[j].frameIndex = 0;
										}
									}
									hitCode += hitReport[j];
								}
								if(hitCode == 0)
									missStreak++;
								else
									missStreak = 0;
							}
							break;
						}
					}
					else{// suborder
						// The suborder mode scores the same way as mode 1 without pickups, on
						// levels 0 to 8.
						hitCode = 0;
						switch(selectedLevel){
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							{
								int []hitReport = new int[targets.length];
								for(int j = 0; j < hitReport.length; j++){
									hitReport[j] = targets[j].checkHit();
									if(hitReport[j] > 0){
										if(targets[j].kind == 21 || targets[j].kind == 22 || targets[j].kind == 23 || targets[j].kind == 24){// shootable dummies
											if(targets[j].kind != 24){
												if(targets[j].health <= 0)
													targets[j].targetState = 3;
												else{
													switch(hitReport[j]){
														case 1:// head
														targets[j].health -= 5;
														break;
														case 2:// body
														targets[j].health -= 2;
														break;
														case 3:// left hand
														case 4:// right hand
														case 5:// left leg
														case 6:// right leg
														targets[j].health--;
														break;
														default:
														break;
													}
													targets[j].targetState = 14;// hurt
												}
											}
										}
										else{// regular
											targets[j].health--;
											targets[j].targetState = 11;
										}
									}
									switch(hitReport[j]){
										case 1:// head
										SniperCanvas.showToast("Headshot. + 300 pts.");
										roundScore += 300;
										SniperCanvas.gold += 300;
										resetTimers();
										break;
										case 2:// body
										SniperCanvas.showToast("Body hit. +200 pts.");
										roundScore += 200;
										SniperCanvas.gold += 200;
										break;
										case 3:// left hand
										SniperCanvas.showToast("Left hand hit. +100 pts.");
										roundScore += 100;
										SniperCanvas.gold += 100;
										break;
										case 4:// right hand
										SniperCanvas.showToast("Right hand hit. +100 pts.");
										roundScore += 100;
										SniperCanvas.gold += 100;
										break;
										case 5:// left leg
										SniperCanvas.showToast("Left leg hit. +100 pts.");
										roundScore += 100;
										SniperCanvas.gold += 100;
										break;
										case 6:// right leg
										SniperCanvas.showToast("Right leg hit. +100 pts.");
										roundScore += 100;
										SniperCanvas.gold += 100;
										break;
										default:
										break;
									}
									if(hitReport[j] > 0 && targets[j].kind == 24){
										switch(hitReport[j]){
											case 3:// left hand
											SaveData.weaponSlots[0]++;
											break;
											case 4:// right hand
											SaveData.weaponSlots[1]++;
											break;
											default:
											break;
										}
										if(targets[j].health <= 0)
											targets[j].targetState = 3;// dead
										else{
											switch(hitReport[j]){
												case 1:// head
												targets[j].health -= 5;
												break;
												case 2:// body
												targets[j].health -= 2;
												break;
												case 3:// left hand
												case 4:// right hand
												case 5:// left leg
												case 6:// right leg
												targets[j].health--;
												break;
												default:
												break;
											}
											targets[j].targetState = 12;// hurt
											if(SpriteDraw.randomInt(2) == 0)
												targets[j].facing = !targets[j].facing;
											targets[j].frameIndex = 0;
										}
									}
									hitCode += hitReport[j];// always subtotal for feedback
								}
								if(hitCode == 0)
									missStreak++;
								else
									missStreak = 0;
							}break;
							default:
							break;
						}
					}
				}break;
			}
			// The negative codes and the keypad digit codes (50, 52, 54 and 56 are the digits 2,
			// 4, 6 and 8) set the same flags, which stay set until clearInput.
			case -4:
			case 54:
			moveRight = true;
			break;
			case -3:
			case 52:
			moveLeft = true;
			break;
			case -2:
			case 56:
			moveDown = true;
			break;
			case -1:
			case 50:
			moveUp = true;
			break;
			case 35:// pound #
			{
			// The grenade costs one and moves the aim onto the last target in array order whose
			// state is 0. For example posX 100 with radius 30 gives aimX 73. If no target is in
			// state 0 the grenade is still spent and the aim stays put.
			if(mode == 1 || mode == 2){// campaign or suborder
				if(targets == null)
					return;
				else{
					if(ammo[SniperCanvas.weaponId][2] > 0){
						if(zoomed)
							break;
						else{
						ammo[SniperCanvas.weaponId][2]--;
						for(int p = 0; p < targets.length; p++){
							if(targets[p].targetState == 0){
								aimX = targets[p].posX - scopeRadius + (3);
								aimY = targets[p].posY - scopeRadius + (-5);
							}
						}
						}
					}
				}
			}
			}break;
			case 42:// star *
			{
			// Only requests a switch, and only when ready; update performs it on the next tick.
			if(mode == 0 || mode == 1){// simple or campaign
			if(fireDelay == 5 && reloadTimer == 0)
				nextTargetPending = true;
			}
			}break;
			case 48:// zero 0
			{// toggle zoom
			// Zoom blocks firing and grenades, turns off jitter and uses the fast movement steps.
			zoomed = !zoomed;
			}break;
			default:
			break;
		}
	}
	public void clearInput(){
		// Resetting moveTicks makes the next key press start at the slowest step again.
		moveTicks = 0;
		// release every move direction on keypad
		moveLeft = false;
		moveRight =	false;
		moveUp = false;
		moveDown =	false;
		fired = false;
	}
}
