; For CombatJobsTest: asks the map for the HP (in percent) of the enemy with id 9, the boss.
global hp 100

func main 0
	push 9
	callapi map.getNowEnemyHp
	mov $hp, R
	ret
