; The town, the first map (30x30 tiles). main starts a new game (called by the menu's newGame
; through temp.toScript); back comes in from the field's west door. The door, tiles (16, 1) and
; (16, 2), is two map events of town.m that run /gamess/field.s.
func main 0
	push "/map/town.m"
	callapi map.loadMap             ; the script goes on at loading step 5
	call setup
	push 5
	push 5
	push 0
	callapi map.setPlayerTo         ; tile (5, 5)
	call show
	callapi temp.returnScript       ; back to newGame
	ret

func back 0
	push "/map/town.m"
	callapi map.loadMap
	call setup
	push 14
	push 2
	push 0
	callapi map.setPlayerTo         ; by the door
	call show
	ret

func setup 0
	push "小镇"
	callapi map.showMapName
	push 1                          ; id
	push "/npc1.sprite"
	push "/npc1.png"
	push "/npc/elder.s"             ; its touch runs when the hero walks into him
	push 5
	push 9
	push 0                          ; facing up
	callapi map.addNpc
	push "/gamess/arena.s"          ; the arena's door, in the west wall north-west of the start
	push 3
	push 3
	callapi map.addScriptTile
	push "/gamess/gate.s"           ; the road to the world map
	push 1
	push 12
	callapi map.addScriptTile
	ret

; Shows the loaded map with its music, fades it in, then gives the player control.
func show 0
	callapi main.showMap
	push "/music/map.mid"
	callapi main.loadMusic
	push 0
	callapi main.toEffect
	push 1
	callapi map.setControl
	ret
