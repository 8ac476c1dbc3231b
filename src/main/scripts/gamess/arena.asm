; The arena (15x20 tiles, one screen), entered by the town's tile (3, 3): a dungeon run (copy.db
; row 1). An archer stands in the hero's line; when it falls a second wave comes at its tile, then
; arenaboss.s brings the boss. The hero at 0 HP runs arenalost.s. Key 3 casts the first skill.
func main 0
	push "/map/arena.m"
	callapi map.loadMap
	push "竞技场"
	callapi map.showMapName
	push 1
	callapi map.3_initCopyDate
	push 7
	push 14
	push 0
	callapi map.setPlayerTo         ; facing up
	push 1                          ; an archer (enemy.db)
	push 1                          ; id
	push 7
	push 8
	push 1                          ; facing down
	push 0                          ; no appear effect
	callapi map.addEnemy
	push 7
	push 8
	push 1
	push 1
	callapi map.setRepetitionSite   ; the next wave comes at tile (7, 8)
	push 1
	push 1
	callapi map.setRepetitionId     ; archers
	push 1                          ; one more wave
	push 100                        ; with twice the hp
	push "/gamess/arenaboss.s"
	callapi map.setRepetition
	push 0
	push "/gamess/arenalost.s"
	callapi map.judgePlayerHp       ; at 0 HP
	push 40
	callapi map.revivalTime
	push 0                          ; skill 0
	push 0                          ; slot 0: key 3
	callapi map.3_setShort
	callapi main.showMap
	push 0
	callapi main.toEffect
	push 1
	callapi map.setControl
	ret
