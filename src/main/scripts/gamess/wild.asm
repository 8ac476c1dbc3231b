; The field as the world map reaches it: its name tells the difficulty chosen there, its music
; plays, the save point is the tile above the hero (3, 15) and the road back to the world map the
; tile left of him (1, 17).
func main 1
	push "/map/field.m"
	callapi map.loadMap
	callapi map.3_getHardSelect
	mov L0, R
	jne L0, 0, @normal
	push "野外（简单）"
	jmp @named
normal:
	jne L0, 1, @hard
	push "野外（普通）"
	jmp @named
hard:
	push "野外（困难）"
named:
	callapi map.showMapName
	push "/gamess/save.s"
	push 3
	push 15
	callapi map.addScriptTile
	push "/gamess/gate.s"
	push 1
	push 17
	callapi map.addScriptTile
	push 3
	push 17
	push 0
	callapi map.setPlayerTo
	callapi main.showMap
	push "/music/map.mid"
	callapi main.loadMusic
	push 0
	callapi main.toEffect
	push 1
	callapi map.setControl
	callapi temp.returnScript       ; back to the world map's main
	ret
