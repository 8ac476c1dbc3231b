; The world map: init runs when the player picks a place (OK) and shows its text, main when he
; picks a difficulty (the town has one, the field three) and goes there with the place's script.
func init 1
	callapi map.3_getWorldSelect
	mov L0, R
	jne L0, 0, @field
	push "小镇：长老住在这里，镇上可以保存进度。"
	callapi map.3_setCurWorldMapDes
	ret
field:
	push "野外：怪物出没的荒地。难度越高，怪物越强。"
	callapi map.3_setCurWorldMapDes
	ret

func main 1
	callapi map.3_closeWorldMap
	callapi map.3_getWorldSelect
	mov L0, R
	jne L0, 0, @field
	push "/gamess/town.s"
	callapi temp.loadMapScript
	ret
field:
	push "/gamess/wild.s"
	callapi temp.loadMapScript
	ret
