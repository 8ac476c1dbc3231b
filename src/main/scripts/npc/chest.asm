; The herb chest of the town, a map event of town.m at tile (9, 5). The first touch spills its
; goods in front of it (gold and two herbs), gives the mission to pick the herbs up again and
; sends an equipment box to the depot; later touches find it empty.
global opened 0

func main 0
	jne $opened, 0, @empty
	mov $opened, 1
	push "箱子翻倒了，里面的东西撒了一地。"
	push 0
	push 0
	callapi main.say
	push 0                          ; the main mission
	push "捡草药"
	push "把撒在地上的两株草药捡回来。"
	push "长老的草药撒在了箱子前面。"
	push "站在草药上按5键拾取。"
	callapi map.addMission
	push 0
	push 2                          ; goods 2, the herb
	push 2                          ; two of them
	callapi map.addMissionProp
	push 1                          ; addGoods: 1 (make it), x, y, goods id
	push 124
	push 84
	push 1                          ; gold
	callapi map.addGoods
	push 1
	push 108
	push 80
	push 2
	callapi map.addGoods
	push 1
	push 108
	push 86
	push 2
	callapi map.addGoods
	push 2                          ; chest.db 2, an equipment box
	callapi map.3_addChest
	jmp @end
empty:
	push "箱子里什么也没有了。"
	push 0
	push 0
	callapi main.say
end:
	push 1
	callapi map.setControl
	ret
