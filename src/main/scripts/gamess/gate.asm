; The road to the world map, a script tile in the town (1, 12) and in the field (1, 17): opens the
; town (place 0) and the field (place 1), stops the music and shows the map of /gamess/world.s.
func main 0
	push 0
	push 1
	callapi map.3_setWorldMapType
	push 1
	push 1
	callapi map.3_setWorldMapType
	callapi main.stopMusic
	push "/gamess/world.s"
	callapi map.3_toWorldMap
	push 1
	callapi map.setControl          ; the keys go to the map
	ret
