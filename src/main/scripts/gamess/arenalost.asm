; The hero fell in the arena: revived on the spot (and watched again), or back to the town.
func main 1
	push "你倒下了……"
	push "复活,回城"
	callapi main.toSelectSay
	callapi main.getSelect
	mov L0, R
	callapi map.relivePlayer
	jne L0, 0, @town
	push 0
	push "/gamess/arenalost.s"
	callapi map.judgePlayerHp
	ret
town:
	push "/gamess/town.s"
	callapi temp.toScript
	ret
