; The waves are over: the boss (enemy.db type 2, id 9) comes down the hero's line. Its fall runs
; arenawin.s. Only one judge waits at a time, so the hero's is turned off first (65535 is -1).
func main 0
	push 2
	push 9
	push 7
	push 5
	push 1
	push 0
	callapi map.addEnemy
	push 65535
	push "/gamess/arenalost.s"
	callapi map.judgePlayerHp
	push 9
	push 0
	push "/gamess/arenawin.s"
	callapi map.judgeEnemyHp        ; at 0 HP
	ret
