; Script commands that no shipped script gives, for the map and combat tests (run on the map with
; MapJobsTest.runScript). Each function marks that it went on past the command.
global went 0

func lookOfNoEnemy 0
	push 99                         ; no enemy has id 99
	push 5
	callapi map.setEnemyLook
	mov $went, 1
	ret

func bossStateOfNoEnemy 0
	push 99                         ; no enemy has id 99
	push 3
	push 1
	callapi map.setBossState
	mov $went, 2
	ret

func spriteOnNoNpc 0
	push 99                         ; no NPC has id 99
	push "/npc1.sprite"
	push "/npc1.png"
	callapi map.addNpcSprite
	mov $went, 3
	ret

func hpOfNoEnemy 0
	push 9                          ; the boss (id 9) has fallen: no enemy has it
	callapi map.getNowEnemyHp
	mov $went, R                    ; 0 percent marks 4
	add $went, 4
	ret
