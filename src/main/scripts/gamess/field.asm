; The field (20x20 tiles), entered by the town's door (a map event). Its west door, tiles (0, 1) to
; (0, 5), leads back to the town; the tile (2, 12) plays the cutscene of /gamess/scene.s.
func main 0
	push "/map/field.m"
	callapi map.loadMap
	push "野外"
	callapi map.showMapName
	push "/gamess/town.s"
	callapi map.setTouchName
	push "back"
	push 0
	push 1
	push 0
	push 5
	callapi map.addTouchScript      ; these tiles run town.s back
	push "/gamess/scene.s"
	push 2
	push 12
	callapi map.addScriptTile
	push 2
	push 5
	push 0
	callapi map.setPlayerTo
	callapi main.showMap
	push 0
	callapi main.toEffect
	push 1
	callapi map.setControl
	ret
