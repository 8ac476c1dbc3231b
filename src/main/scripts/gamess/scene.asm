; A cutscene, played when the hero walks into tile (2, 12) of the field. Each step waits until its
; effect is done; key 0 skips the subtitles and the story pages.
func main 0
	push 1
	callapi map.isTeach             ; the player's keys are off for the scene
	push "多年以前，这片野外还是一座繁华的城市。"
	callapi main.subtitles
	push "/story.sprite"
	push "/story.png"
	push ""
	push "战火烧毁了城市。"
	push "幸存的人建起了小镇。"
	push "如今，野外到处是怪物。"
	push 4
	callapi main.setStart           ; story pages 1 to 3
	push 1
	callapi main.closeEffect        ; fade out
	push 0
	callapi main.toEffect           ; fade in
	push 1
	push 1
	push 40
	push 4
	callapi map.setBlackScreen      ; black bars close
	push "FFFFFF"
	push 6
	callapi map.playFlash
	push 1
	push 4
	push 10
	callapi map.tremorScreen        ; vertical shake, 10 frames
	push 10
	push 10
	callapi map.setViewToGrid       ; the camera pans to tile (10, 10)
	push 1
	callapi map.setViewToPlayer     ; and back to the hero
	push 1
	push 0
	push 40
	push 4
	callapi map.setBlackScreen      ; black bars open
	push "前方危险，按5键攻击。"
	push 0
	push 200
	push 0
	callapi main.toCue              ; OK goes on
	push "/gamess/scene.s"
	callapi map.delectScriptTile    ; the scene plays once, even if the hero steps back at the prompt
	push 0
	callapi map.isTeach
	push "5"
	push 1
	push 0
	callapi map.setTeachKey         ; the prompt: press 5
	push 1
	callapi map.setControl
	ret
