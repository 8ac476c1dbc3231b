; Run when the main mission (id 0) is done: pays it out.
func mission 0
	push 200
	callapi main.addMoney
	push 300
	callapi map.addExp
	push 1                          ; the achievements page opens
	callapi map.3_openArchives
	push "任务完成！获得金钱200，经验300。"
	push 0
	push 0
	callapi main.say
	ret
