; The save point of the field, tile (3, 15): saves into the slot chosen in the main menu, or loads
; one of the three slots; an empty slot is refused (loadRMS) and the script says so.
func main 1
	push "记录点：要做什么？"
	push "保存进度,读取存档1,读取存档2,读取存档3"
	callapi main.toSelectSay
	callapi main.getSelect
	mov L0, R
	jne L0, 0, @load
	callapi map.saveRMS
	push "进度已保存。"
	jmp @end
load:
	sub L0, 1
	push L0
	callapi map.loadRMS             ; a saved slot loads and ends this script
	push "这个存档是空的。"
end:
	push 0
	push 200
	push 0
	callapi main.toCue              ; OK goes on
	push 1
	callapi map.setControl
	ret
